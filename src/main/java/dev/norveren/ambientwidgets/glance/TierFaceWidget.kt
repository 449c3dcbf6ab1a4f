/*
 * Looks up the host's numeric widget id for a Glance instance and renders FaceWidgetBody for one
 * fixed collection and tier. Reading WidgetRedraw.generation inside key subscribes to that
 * counter, so changing it rebuilds the body.
 */
package dev.norveren.ambientwidgets.glance

import android.content.Context
import androidx.compose.runtime.key
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import dev.norveren.ambientwidgets.catalog.WidgetTier

/** Base provide scaffolding for a tier slot. */
abstract class TierFaceWidget(
    private val collectionId: String,
    private val tier: WidgetTier,
) : GlanceAppWidget() {

    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // If the id lookup throws, the body receives null instead.
        val appWidgetId = runCatching {
            GlanceAppWidgetManager(context).getAppWidgetId(id)
        }.getOrNull()

        provideContent { key(WidgetRedraw.generation.intValue) { FaceWidgetBody(collectionId, tier, appWidgetId) } }
    }
}
