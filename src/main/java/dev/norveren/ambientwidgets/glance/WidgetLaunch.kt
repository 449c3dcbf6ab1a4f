/*
 * Builds the tap action for a widget, either opening the configuration screen for a placed widget
 * or launching the app's configured target activity, optionally tagged with a face or utility id.
 */
package dev.norveren.ambientwidgets.glance

import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.glance.action.Action
import androidx.glance.appwidget.action.actionStartActivity

import dev.norveren.ambientwidgets.ClockWidgetManager
import dev.norveren.ambientwidgets.configuration.WidgetConfigurationActivity

internal object WidgetLaunch {
    private const val openAction = "dev.sampledev.ambientwidgets.OPEN_WIDGET"

    fun openAppAction(
        context: Context,
        appWidgetId: Int?,
        faceOrUtilityId: String? = null
    ): Action? {
        // A known widget id takes precedence, so the configuration screen opens and no saved
        // launch configuration is read.
        if (appWidgetId != null) {
            return actionStartActivity(
                WidgetConfigurationActivity.forWidget(context, appWidgetId)
            )
        }

        // Without a saved configuration there is no target to open, so the widget gets no tap
        // action.
        val configuration = ClockWidgetManager.load(context) ?: return null

        // Explicit component in this app's package, with a new-task flag so the launch can start
        // its own task.
        val intent = Intent(openAction)
            .setComponent(ComponentName(context.packageName, configuration.launchTarget.activityClassName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // The extra is added only when an id is given.
        faceOrUtilityId?.let { intent.putExtra("ambient_widget_id", it) }

        return actionStartActivity(intent)
    }
}
