/*
 * Redraws one home-screen widget instance on request, choosing how from the definition that
 * WidgetDefinitionRegistry holds for its id. The "analog" and "digital" definitions go through
 * ClockWidgetUpdater with the platform AppWidgetManager. The other known definitions are each
 * rendered by a new Glance widget object, addressed by the GlanceId mapped from the same int id.
 */
package dev.norveren.ambientwidgets.state

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import dev.norveren.ambientwidgets.ClockWidgetUpdater
import dev.norveren.ambientwidgets.glance.CompactFaceWidget
import dev.norveren.ambientwidgets.glance.CompactUtilityWidget
import dev.norveren.ambientwidgets.glance.ExtraLargeFaceWidget
import dev.norveren.ambientwidgets.glance.ExtraLargeUtilityWidget
import dev.norveren.ambientwidgets.glance.ShowcaseFaceWidget
import dev.norveren.ambientwidgets.glance.ShowcaseUtilityWidget
import dev.norveren.ambientwidgets.glance.StandardFaceWidget
import dev.norveren.ambientwidgets.glance.StandardUtilityWidget
import dev.norveren.ambientwidgets.glance.WidgetRedraw

object WidgetUpdateDispatcher {

    /**
     * Returns false when no definition is found for the id or the definition id matches no branch,
     * and true once the chosen update call has returned.
     */
    suspend fun refresh(context: Context, appWidgetId: Int): Boolean {
        val definition = WidgetDefinitionRegistry.forWidgetId(context, appWidgetId) ?: return false
        // Runs before the id is matched, so an unrecognized definition id still reaches this call
        // before false is returned.
        WidgetRedraw.request()
        // Example: id "compact-utility" resolves the GlanceId and calls
        // CompactUtilityWidget().update, while "digital" wraps the single id in a one-element
        // IntArray for updateDigital.
        when (definition.id) {
            "analog" -> ClockWidgetUpdater.updateAnalog(
                context = context,
                manager = AppWidgetManager.getInstance(context),
                ids = intArrayOf(appWidgetId),
            )

            "digital" -> ClockWidgetUpdater.updateDigital(
                context = context,
                manager = AppWidgetManager.getInstance(context),
                ids = intArrayOf(appWidgetId),
            )

            "showcase" -> ShowcaseFaceWidget().update(context, glanceId(context, appWidgetId))
            "showcase-utility" -> ShowcaseUtilityWidget().update(context, glanceId(context, appWidgetId))
            "extra-large" -> ExtraLargeFaceWidget().update(context, glanceId(context, appWidgetId))
            "extra-large-utility" -> ExtraLargeUtilityWidget().update(context, glanceId(context, appWidgetId))
            "standard" -> StandardFaceWidget().update(context, glanceId(context, appWidgetId))
            "standard-utility" -> StandardUtilityWidget().update(context, glanceId(context, appWidgetId))
            "compact" -> CompactFaceWidget().update(context, glanceId(context, appWidgetId))
            "compact-utility" -> CompactUtilityWidget().update(context, glanceId(context, appWidgetId))
            else -> return false
        }
        return true
    }

    /**
     * Converts the platform int id to the GlanceId that Glance update calls need, and is itself
     * suspending because getGlanceIdBy suspends.
     */
    private suspend fun glanceId(context: Context, appWidgetId: Int): GlanceId {
        return GlanceAppWidgetManager(context).getGlanceIdBy(appWidgetId)
    }
}
