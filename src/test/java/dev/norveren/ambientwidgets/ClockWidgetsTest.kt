/*
 * Drives the live clock widget receivers directly and reads back the view that the shadow
 * AppWidgetManager built for each id. Each test stores a selection, or defaults, places the
 * widget, sends APPWIDGET_UPDATE and checks the TextClock, the AnalogClock and the background
 * against the palette colours. It also checks which zone formatTime uses, and that
 * APPWIDGET_DELETED removes a stored selection.
 */
package dev.norveren.ambientwidgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.AnalogClock
import android.widget.TextClock
import dev.norveren.ambientwidgets.configuration.WidgetConfigurationActivity
import dev.norveren.ambientwidgets.faces.FacePalette
import dev.norveren.ambientwidgets.glance.CompactFaceWidgetReceiver
import dev.norveren.ambientwidgets.state.LiveTimeFormat
import dev.norveren.ambientwidgets.state.LiveTimeZoneMode
import dev.norveren.ambientwidgets.state.WidgetDefaultsStore
import dev.norveren.ambientwidgets.state.WidgetDefinitionRegistry
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection.LiveClock
import dev.norveren.ambientwidgets.state.WidgetInstanceStore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.TimeZone

/** Jobs 10 and 11: the live clock widgets drawn from their own stored selection; job 16. */
@RunWith(RobolectricTestRunner::class)
class ClockWidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every selection written by store() names sky, so sky's text, accent and background colours
     * are what the views should show.
     */
    private val sky = FacePalette.byId("sky")!!

    /** Places the widget and hands APPWIDGET_UPDATE to its receiver (as an explicit broadcast would). */
    private fun update(receiver: AppWidgetProvider, id: Int): View {
        // Placing first makes the id known to AppWidgetManager; calling onReceive directly instead
        // of broadcasting makes the receiver run synchronously.
        TestWidgets.place(app, receiver.javaClass, id)
        receiver.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
    }

    /**
     * Stores a live clock with the sky palette, no date and Asia/Tokyo selected as its zone; only
     * the time format varies between tests.
     */
    private fun store(definitionId: String, id: Int, format: LiveTimeFormat) = WidgetInstanceStore.save(
        app, id, WidgetDefinitionRegistry.byId(definitionId)!!,
        LiveClock("sky", false, format, LiveTimeZoneMode.SELECTED, "Asia/Tokyo"),
    )

    /**
     * The root's background is expected to be a plain ColorDrawable; any other drawable makes the
     * cast throw.
     */
    private fun View.background() = (requireViewById<View>(R.id.widget_root).background as ColorDrawable).color

    @Test
    fun digitalClockShowsItsSelectionAndATapOpensItsConfiguration() {
        store("digital", 21, LiveTimeFormat.TWENTY_FOUR_HOUR)
        val view = update(DigitalClockWidgetReceiver(), 21)

        val time = view.requireViewById<TextClock>(R.id.digital_time)
        // A 24-hour selection sets both patterns to HH:mm, so the widget shows 24-hour time
        // whatever the device setting.
        assertEquals("HH:mm", time.format12Hour)
        assertEquals("HH:mm", time.format24Hour)
        assertEquals("Asia/Tokyo", time.timeZone)
        assertEquals(sky.text, time.currentTextColor)
        val date = view.requireViewById<TextClock>(R.id.digital_date)
        assertEquals("Asia/Tokyo", date.timeZone)
        assertEquals(View.GONE, date.visibility)
        assertEquals(sky.background, view.background())

        view.requireViewById<View>(R.id.widget_root).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WidgetConfigurationActivity::class.java.name, started.component?.className)
        assertEquals(21, started.getIntExtra(EXTRA_APPWIDGET_ID, 0))
    }

    @Test
    fun analogClockShowsItsSelectionWithDialAndHandTints() {
        store("analog", 22, LiveTimeFormat.TWELVE_HOUR)
        val view = update(AnalogClockWidgetReceiver(), 22)

        val time = view.requireViewById<TextClock>(R.id.analog_time)
        // For a twelve-hour selection format24Hour is overridden with h:mm a, so a device in
        // 24-hour mode still shows 12-hour time.
        assertEquals("h:mm a", time.format24Hour)
        assertEquals("Asia/Tokyo", time.timeZone)
        assertEquals(View.GONE, view.requireViewById<View>(R.id.analog_date).visibility)
        assertEquals(sky.background, view.background())
        val clock = view.requireViewById<AnalogClock>(R.id.analog_clock)
        assertEquals("Asia/Tokyo", clock.timeZone)
        assertEquals(sky.text, clock.dialTintList!!.defaultColor)
        assertEquals(sky.text, clock.hourHandTintList!!.defaultColor)
        assertEquals(sky.text, clock.minuteHandTintList!!.defaultColor)
        // The dial, hour and minute hands take the palette's text colour; only the second hand
        // uses the accent.
        assertEquals(sky.accent, clock.secondHandTintList!!.defaultColor)

        view.requireViewById<View>(R.id.widget_root).performClick()
        assertEquals(22, shadowOf(app).nextStartedActivity.getIntExtra(EXTRA_APPWIDGET_ID, 0))
    }

    @Test
    fun aNewClockIsSeededFromTheDefaultsAndKeepsItsSeedWhenTheDefaultsChange() {
        val digital = WidgetDefinitionRegistry.byId("digital")!!
        // These defaults differ from store() in palette, date, format and zone, so the rendered
        // view shows which source the widget used.
        val defaults = LiveClock("paper", true, LiveTimeFormat.SYSTEM, LiveTimeZoneMode.SYSTEM, "Asia/Tokyo")
        WidgetDefaultsStore.save(app, digital, defaults)

        var view = update(DigitalClockWidgetReceiver(), 23)
        // Nothing was stored for 23, so the update seeds its selection by copying the defaults
        // into the instance store.
        assertEquals(defaults, WidgetInstanceStore.load(app, 23, digital))
        val time = view.requireViewById<TextClock>(R.id.digital_time)
        // SYSTEM format forces no pattern: TextClock keeps the locale's distinct 12- and 24-hour ones
        assertNotEquals(time.format12Hour.toString(), time.format24Hour.toString())
        // A SYSTEM zone leaves TextClock's zone unset, so the clock follows the device even though
        // the defaults carry a zone id.
        assertNull(time.timeZone)
        assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.digital_date).visibility)
        assertEquals(FacePalette.byId("paper")!!.background, view.background())

        WidgetDefaultsStore.save(app, digital, defaults.copy(timeFormat = LiveTimeFormat.TWENTY_FOUR_HOUR))
        // The defaults now ask for 24-hour time, but 23 already has a stored selection, so its
        // patterns stay distinct as they were under SYSTEM.
        view = update(DigitalClockWidgetReceiver(), 23)
        val kept = view.requireViewById<TextClock>(R.id.digital_time)
        assertNotEquals(kept.format12Hour.toString(), kept.format24Hour.toString())
    }

    @Test
    fun formatTimeFollowsTheDeviceZoneUnlessAZoneIsSelected() {
        val style = ClockWidgetStyle(use24HourTime = true, localeTag = "en", timeZoneId = "Asia/Tokyo")
        val saved = TimeZone.getDefault()
        // The default zone is restored in the finally block. Epoch 0 is midnight UTC, so the
        // style's default gives 00:00 from the device zone, while the selected Tokyo zone, nine
        // hours ahead, gives 09:00.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            assertEquals("00:00", formatTime(Date(0), style))
            assertEquals("09:00", formatTime(Date(0), style.copy(useSystemTimeZone = false)))
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    /** Job 16: the system's APPWIDGET_DELETED drops the stored selection (RemoteViews and Glance receivers). */
    @Test
    fun removingAWidgetDropsItsStoredSelection() {
        TestWidgets.startWorkManager(app)
        val compact = WidgetDefinitionRegistry.byId("compact")!!
        store("digital", 24, LiveTimeFormat.SYSTEM)
        WidgetInstanceStore.save(app, 25, compact, WidgetInstanceSelection.Clock("spoken", "sky"))

        val deleted = Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        // The RemoteViews receiver gets the intent directly, while the Glance receiver is reached
        // by an explicit broadcast that is delivered only once the main looper is idled.
        DigitalClockWidgetReceiver().onReceive(app, Intent(deleted).putExtra(EXTRA_APPWIDGET_ID, 24))
        app.sendBroadcast(
            Intent(deleted).setComponent(ComponentName(app, CompactFaceWidgetReceiver::class.java))
                .putExtra(EXTRA_APPWIDGET_ID, 25),
        )
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(WidgetInstanceStore.load(app, 24, WidgetDefinitionRegistry.byId("digital")!!))
        assertNull(WidgetInstanceStore.load(app, 25, compact))
    }
}
