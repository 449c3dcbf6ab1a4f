/*
 * Utility counterpart of the face scaffold: it looks up the numeric widget id, with null if the
 * lookup throws. It then composes UtilityWidgetBody for one fixed collection and tier.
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

abstract class TierUtilityWidget(
    private val collectionId: String,
    private val tier: WidgetTier,
) : GlanceAppWidget() {

    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = runCatching {
            GlanceAppWidgetManager(context).getAppWidgetId(id)
        }.getOrNull()
        // Because key wraps the body, a new generation value discards its remembered state and
        // composes it afresh.
        provideContent { key(WidgetRedraw.generation.intValue) { UtilityWidgetBody(collectionId, tier, appWidgetId) } }
    }
}
