/*
 * Handles a periodic tick broadcast. With no face widget installed, it cancels the schedule and
 * returns. Otherwise it redraws the installed faces on a background coroutine and then resyncs the
 * schedule.
 */
package dev.norveren.ambientwidgets.glance

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class FaceWidgetTickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (!WidgetRefreshScheduler.anyFaceWidgetInstalled(context)) {
            WidgetRefreshScheduler.cancel(context)
            return
        }
        // goAsync keeps the broadcast alive until finish is called. The nested finally blocks
        // still reach finish, and still attempt the resync, when an earlier step throws.
        val pending = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            try {
                WidgetRefreshScheduler.updateInstalledFaces(appContext)
            } finally {
                try {
                    WidgetRefreshScheduler.sync(appContext)
                } finally {
                    pending.finish()
                }
            }
        }
    }
}
