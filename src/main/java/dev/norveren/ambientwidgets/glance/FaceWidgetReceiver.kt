package dev.norveren.ambientwidgets.glance

import android.appwidget.AppWidgetManager
import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

import dev.norveren.ambientwidgets.state.WidgetInstanceStore

/** The receiver of each face widget size. */
abstract class FaceWidgetReceiver(override val glanceAppWidget: GlanceAppWidget) : GlanceAppWidgetReceiver() {
    /**
     * Alarms are cleared on reboot and app update, and the host then sends this update: the next
     * tick is scheduled again after the base receiver's redraw.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        WidgetRefreshScheduler.sync(context)
    }

    /**
     * Each deleted widget's stored selection is removed before delegating to the base receiver, so
     * no per-instance state outlives the widget.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { widgetId ->
            WidgetInstanceStore.remove(context, widgetId)
        }
        super.onDeleted(context, appWidgetIds)
    }
}
