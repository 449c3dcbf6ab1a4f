/*
 * Composes one utility widget. It picks the utility to show, builds a snapshot for the current
 * time from cached observations, and adds a tap action when one exists. A placed widget reads its
 * choice from the per-instance store, seeded from the collection's slot definition. Without an id
 * or definition it falls back to the collection-wide preference. Either result goes through
 * resolveUtilityID for the tier.
 */
package dev.norveren.ambientwidgets.glance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.layout.fillMaxSize
import dev.norveren.ambientwidgets.catalog.UtilityWidgetCatalog
import dev.norveren.ambientwidgets.catalog.WidgetTier
import dev.norveren.ambientwidgets.state.WidgetDefinitionRegistry
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection
import dev.norveren.ambientwidgets.state.WidgetInstanceStore
import dev.norveren.ambientwidgets.utilities.InstrumentObservationCache
import dev.norveren.ambientwidgets.utilities.OfflineUtilityModels
import dev.norveren.ambientwidgets.utilities.UtilityGlanceContent
import java.util.Date

@Composable
internal fun UtilityWidgetBody(collectionId: String, tier: WidgetTier, appWidgetId: Int?) {
    val context = LocalContext.current
    val slotDefinition = WidgetDefinitionRegistry.byId(collectionId)
    val utilityId = if (appWidgetId != null && slotDefinition != null) {
        (WidgetInstanceStore.loadOrSeed(context, appWidgetId, slotDefinition) as WidgetInstanceSelection.Information).contentId
    } else {
        UtilityWidgetPreferences.loadUtilityId(context, collectionId)
    }.let { UtilityWidgetCatalog.resolveUtilityID(it, tier) }
    // Remembered per context, so recompositions keep the same lambda.
    val readObservation = remember(context) { { key: String -> InstrumentObservationCache.read(context, key) } }
    val snapshot = OfflineUtilityModels.snapshot(utilityId, Date(), readObservation)
    // With no open action, the content still fills the widget but takes no clicks.
    val modifier = WidgetLaunch.openAppAction(context, appWidgetId, utilityId)
        ?.let { GlanceModifier.fillMaxSize().clickable(it) } ?: GlanceModifier.fillMaxSize()
    UtilityGlanceContent(utilityId, tier, snapshot, modifier)
}
