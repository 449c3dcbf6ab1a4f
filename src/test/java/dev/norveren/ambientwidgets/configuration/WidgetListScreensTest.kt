/*
 * Covers the defaults list, the defaults editor and the installed-widgets screen, reusing the
 * context and view helpers from the configuration test file. A row is found by its Edit button and
 * labelled by the first child of that button's parent, and each navigation is checked through the
 * intent Robolectric records as started. The editor test saves a digital default, expects both
 * placed digital widgets to be redrawn, and checks that a widget placed later is seeded from it.
 * The installed-screen tests check per-type numbering, removal of stored rows whose widget is
 * gone, and a rebuild on resume.
 */
package dev.norveren.ambientwidgets.configuration

import android.app.Activity
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import dev.norveren.ambientwidgets.DigitalClockWidgetReceiver
import dev.norveren.ambientwidgets.R
import dev.norveren.ambientwidgets.TestWidgets
import dev.norveren.ambientwidgets.glance.CompactFaceWidgetReceiver
import dev.norveren.ambientwidgets.state.LiveTimeFormat.TWENTY_FOUR_HOUR
import dev.norveren.ambientwidgets.state.WidgetDefaultsStore
import dev.norveren.ambientwidgets.state.WidgetDefinitionRegistry
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection.LiveClock
import dev.norveren.ambientwidgets.state.WidgetInstanceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 18 and 19: the defaults screen with its editor, and the installed-widgets screen. */
@RunWith(RobolectricTestRunner::class)
class WidgetListScreensTest {
    /** Row label to its Edit button, in screen order. */
    private fun Activity.editRows() = views<Button>()
        .filter { it.text == getString(R.string.widget_configuration_edit) }
        .associateBy { ((it.parent as ViewGroup).getChildAt(0) as TextView).text.toString() }

    /**
     * Each call takes the next recorded intent off the queue, and returns null when there is none.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    @Test
    fun defaultsScreenListsEveryTypeAndEditOpensItsDefaultsEditor() {
        val activity = Robolectric.buildActivity(WidgetDefaultsActivity::class.java).setup().get()
        val rows = activity.editRows()
        // associateBy keeps insertion order, so the keys follow the screen order and must match
        // the registry's order of display names.
        assertEquals(WidgetDefinitionRegistry.all.map { it.displayName() }, rows.keys.toList())
        // The "Large information" row opens the editor for the showcase-utility definition.
        rows.getValue("Large information").performClick()
        val started = activity.started()
        assertEquals(WidgetDefaultsEditorActivity::class.java.name, started.component?.className)
        assertEquals("showcase-utility", started.getStringExtra(WidgetConfigurationActivity.EXTRA_DEFINITION_ID))
    }

    @Test
    fun defaultsEditorSaveStoresTheDefaultRedrawsPlacedWidgetsAndSeedsNewOnes() {
        // Two digital widgets are bound before the save, so the redraw has to reach both of them.
        TestWidgets.place(context, DigitalClockWidgetReceiver::class.java, 21)
        TestWidgets.place(context, DigitalClockWidgetReceiver::class.java, 22)
        val intent = WidgetConfigurationActivity.forDefaults(context, "digital")
        val activity = Robolectric.buildActivity(WidgetDefaultsEditorActivity::class.java, intent).setup().get()
        activity.radio(TWENTY_FOUR_HOUR).performClick()
        activity.radio("sky").performClick()
        activity.button(R.string.widget_defaults_save).performClick()

        val digital = definition("digital")
        // The saved default holds the 24-hour format that was chosen.
        assertEquals(TWENTY_FOUR_HOUR, (WidgetDefaultsStore.load(context, digital) as LiveClock).timeFormat)
        assertNotNull(TestWidgets.awaitView(context, 21) { true })
        assertNotNull(TestWidgets.awaitView(context, 22) { true })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)

        TestWidgets.place(context, DigitalClockWidgetReceiver::class.java, 23)
        // Id 23 has nothing stored, so loadOrSeed fills it from the default that was just saved.
        val seeded = WidgetInstanceStore.loadOrSeed(context, 23, digital) as LiveClock
        assertEquals(TWENTY_FOUR_HOUR to "sky", seeded.timeFormat to seeded.themeId)
    }

    @Test
    fun installedScreenNumbersWidgetsPerTypeAndEditsEachOne() {
        TestWidgets.place(context, CompactFaceWidgetReceiver::class.java, 31)
        TestWidgets.place(context, CompactFaceWidgetReceiver::class.java, 32)
        TestWidgets.place(context, DigitalClockWidgetReceiver::class.java, 33)
        val activity = Robolectric.buildActivity(WidgetManagerActivity::class.java).setup().get()
        val rows = activity.editRows()
        // Labels count from 1 within each type: two small clocks become "Small clock 1" and "Small
        // clock 2".
        assertEquals(listOf("Digital live clock 1", "Small clock 1", "Small clock 2"), rows.keys.toList())
        // Each Edit is clicked in turn, and the intent it starts is taken before the next click.
        val opened = rows.mapValues { (_, edit) ->
            edit.performClick()
            val started = activity.started()
            assertEquals(WidgetConfigurationActivity::class.java.name, started.component?.className)
            started.getIntExtra(EXTRA_APPWIDGET_ID, -1)
        }
        assertEquals(33, opened["Digital live clock 1"])
        // The test fixes only that ids 31 and 32 share the two small-clock rows, not which row
        // gets which id.
        assertEquals(setOf(31, 32), setOf(opened["Small clock 1"], opened["Small clock 2"]))

        activity.button(R.string.widget_configuration_defaults).performClick()
        assertEquals(WidgetDefaultsActivity::class.java.name, activity.started().component?.className)
    }

    @Test
    fun installedScreenShowsTheEmptyTextDropsOrphansAndRebuildsOnResume() {
        val digital = definition("digital")
        val selection = WidgetDefaultsStore.load(context, digital)
        // Id 41 has a stored selection but was never bound, so the screen should treat it as an
        // orphan.
        WidgetInstanceStore.save(context, 41, digital, selection) // a row whose widget is gone
        val controller = Robolectric.buildActivity(WidgetManagerActivity::class.java).setup()
        // With no bound widgets the empty text shows, and building the list has deleted id 41's
        // row.
        assertTrue(controller.get().shows(R.string.widget_configuration_empty))
        assertNull(WidgetInstanceStore.load(context, 41, digital))

        TestWidgets.place(context, DigitalClockWidgetReceiver::class.java, 42)
        WidgetInstanceStore.save(context, 42, digital, selection)
        // Pausing and resuming rebuilds the list, so the widget bound since the first build now
        // appears.
        controller.pause().resume()
        assertFalse(controller.get().shows(R.string.widget_configuration_empty))
        assertEquals(listOf("Digital live clock 1"), controller.get().editRows().keys.toList())
        assertNotNull(WidgetInstanceStore.load(context, 42, digital))
    }
}
