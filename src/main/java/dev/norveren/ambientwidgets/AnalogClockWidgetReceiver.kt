package dev.norveren.ambientwidgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

import dev.norveren.ambientwidgets.state.WidgetInstanceStore

class AnalogClockWidgetReceiver : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        ClockWidgetUpdater.updateAnalog(context, appWidgetManager, appWidgetIds)
    }

    /** Drops the stored selection of every removed instance, as the Glance receivers do. */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { widgetId ->
            WidgetInstanceStore.remove(context, widgetId)
        }
        super.onDeleted(context, appWidgetIds)
    }
}
