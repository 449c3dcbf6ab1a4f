package dev.norveren.ambientwidgets.glance

import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

import dev.norveren.ambientwidgets.state.WidgetInstanceStore

class ShowcaseFaceWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ShowcaseFaceWidget()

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
