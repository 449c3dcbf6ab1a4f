/*
 * Hosts ShowcaseUtilityWidget and clears per-instance selections whenever widgets of this receiver
 * are deleted.
 */
package dev.norveren.ambientwidgets.glance

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import dev.norveren.ambientwidgets.state.WidgetInstanceStore

class ShowcaseUtilityWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ShowcaseUtilityWidget()
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Each deleted id loses its stored selection before the base class handles the deletion.
        for (id in appWidgetIds) WidgetInstanceStore.remove(context, id)
        super.onDeleted(context, appWidgetIds)
    }
}
