package dev.norveren.ambientwidgets

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/** Opens the stored actionUri; does nothing once no link is stored. */
class ContentWidgetOpenAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val actionUri = ContentWidgetManager.load(context)?.actionUri ?: return
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(actionUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
