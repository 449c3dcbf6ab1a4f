/*
 * Draws the information widgets from the shared instrument cache and checks their texts and tap
 * target. draw saves an Information selection for a definition and id, then renders the receiver
 * at 250 × 180 dp through drawPlaced. The cache is seeded with one temperature record and no rain
 * record, so one widget shows data and the other shows its unavailable card.
 */
package dev.norveren.ambientwidgets.glance

import android.appwidget.AppWidgetManager
import android.view.View
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import dev.norveren.ambientwidgets.TestWidgets
import dev.norveren.ambientwidgets.state.WidgetDefinitionRegistry
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection
import dev.norveren.ambientwidgets.state.WidgetInstanceStore
import dev.norveren.ambientwidgets.utilities.InstrumentAvailability
import dev.norveren.ambientwidgets.utilities.InstrumentObservation
import dev.norveren.ambientwidgets.utilities.InstrumentObservationCache
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 13: information widgets show the chosen utility from cached phone data, or its unavailable card. */
@RunWith(RobolectricTestRunner::class)
class UtilityWidgetsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun draw(definitionId: String, receiver: Class<out GlanceAppWidgetReceiver>, id: Int, utility: String): View {
        // byId must know the definition, or the !! throws before anything is drawn.
        WidgetInstanceStore.save(app, id, WidgetDefinitionRegistry.byId(definitionId)!!, WidgetInstanceSelection.Information(utility))
        return drawPlaced(receiver, id, DpSize(250.dp, 180.dp))
    }

    @Test
    fun aCachedInstrumentIsShownAndAMissingOneShowsTheUnavailableCard() {
        // The record was observed ten minutes ago with a one-hour maximum age, so it resolves as
        // fresh.
        InstrumentObservationCache.writeBatch(app, listOf(
            InstrumentObservation(
                "temperature", InstrumentAvailability.AVAILABLE, "18°", "Clear", listOf("Feels 16°", "Wind 12 km/h"),
                "Met Office", "Met Office", "Harbour", System.currentTimeMillis() - 600_000, 3_600_000,
            ),
        ))

        // The detail line joins the record's detail and provider with a middle dot; the label is
        // upper-cased.
        val standard = draw("standard-utility", StandardUtilityWidgetReceiver::class.java, 50, "temperature")
        // a medium widget shows two supporting lines
        assertEquals(listOf("TEMPERATURE", "18°", "Clear · Met Office", "Harbour", "Feels 16°"), TestWidgets.texts(standard))
        // A tap starts configuration for widget 50.
        find<View>(standard) { it.hasOnClickListeners() }!!.performClick()
        assertEquals(50, shadowOf(app).nextStartedActivity.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))

        // a small widget shows none
        val compact = draw("compact-utility", CompactUtilityWidgetReceiver::class.java, 51, "rain")
        // No rain record is cached, so the card shows Unavailable with its explanation.
        assertEquals(listOf("RAIN", "Unavailable", "No cached phone data"), TestWidgets.texts(compact))
    }
}
