/*
 * Robolectric tests that render the face widgets into real views and check the one-minute refresh
 * tick. drawPlaced places a receiver under an id and composes its GlanceAppWidget at a size. It
 * then applies the resulting RemoteViews into a FrameLayout, as a host would, and find walks that
 * tree for the image or the clickable view. Both helpers are shared with the utility widget tests.
 * The tick tests drive FaceWidgetTickReceiver and WidgetRefreshScheduler, then read the shadow
 * AlarmManager and PowerManager to see which alarm is next and how far away it is.
 */
package dev.norveren.ambientwidgets.glance

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver.PendingResult
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.compose
import dev.norveren.ambientwidgets.TestWidgets
import dev.norveren.ambientwidgets.faces.FacePalette
import dev.norveren.ambientwidgets.state.WidgetDefinitionRegistry
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection
import dev.norveren.ambientwidgets.state.WidgetInstanceStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The first view in [view]'s tree that [match]es, depth first. */
internal fun <T : View> find(view: View, match: (View) -> Boolean): T? {
    // The caller's type parameter is taken as is, so match must accept only views of type T.
    @Suppress("UNCHECKED_CAST")
    if (match(view)) return view as T
    // Children are searched in index order. The first hit leaves the whole walk through a
    // non-local return from the forEach lambda.
    if (view is ViewGroup) (0 until view.childCount).forEach { i -> find<T>(view.getChildAt(i), match)?.let { return it } }
    // Gives null when no view in the tree matches.
    return null
}

/** Places [receiver]'s widget as [id] and draws it at [size] the way the host applies Glance's RemoteViews. */
internal fun drawPlaced(receiver: Class<out GlanceAppWidgetReceiver>, id: Int, size: DpSize): View {
    val app = RuntimeEnvironment.getApplication()
    // Registers the widget with the host under this id before it is composed.
    TestWidgets.place(app, receiver, id)
    // The receiver must have a no-argument constructor; its glanceAppWidget is the widget being
    // drawn.
    val widget = receiver.getDeclaredConstructor().newInstance().glanceAppWidget
    // compose suspends, so it runs inside runBlocking. The returned RemoteViews are then inflated
    // with a new FrameLayout as parent.
    return runBlocking { widget.compose(app, GlanceAppWidgetManager(app).getGlanceIdBy(id), size = size) }.apply(app, FrameLayout(app))
}

/** Jobs 12 and 15: the face widgets and their refresh ticks. */
@RunWith(RobolectricTestRunner::class)
class FaceWidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These getters fetch a fresh shadow on each use, so every read sees the current alarm and
     * power state.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val power get() = shadowOf(app.getSystemService(PowerManager::class.java))
    /**
     * An explicit intent for the tick receiver, used both to send a tick and to build a matching
     * pending intent.
     */
    private val tick get() = Intent(app, FaceWidgetTickReceiver::class.java)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun eachSizeDrawsTheChosenFaceInTheChosenPaletteAtItsSizeAndATapOpensItsConfiguration() {
        val density = app.resources.displayMetrics.density
        listOf(
            Triple(CompactFaceWidgetReceiver::class.java, "spoken", "sky"),
            Triple(StandardFaceWidgetReceiver::class.java, "tide", "paper"),
            Triple(ShowcaseFaceWidgetReceiver::class.java, "mandaza", "sodium"),
            Triple(ExtraLargeFaceWidgetReceiver::class.java, "tide", "mono"),
        ).forEachIndexed { i, (receiver, face, palette) ->
            val id = 30 + i
            val definition = WidgetDefinitionRegistry.byProvider(ComponentName(app, receiver))!!
            WidgetInstanceStore.save(app, id, definition, WidgetInstanceSelection.Clock(face, palette))
            val width = 100 + 50 * i
            val root = drawPlaced(receiver, id, DpSize(width.dp, 90.dp))

            val image = find<ImageView>(root) { it is ImageView }!!
            assertEquals("Ambient Time $face clock", image.contentDescription)
            val bitmap = (image.drawable as BitmapDrawable).bitmap
            // The bitmap is drawn at the widget's full size, converted from dp to pixels by
            // density and truncated.
            assertEquals((width * density).toInt(), bitmap.width)
            assertEquals((90 * density).toInt(), bitmap.height)
            // The top-left pixel is the chosen palette's background colour.
            assertEquals(FacePalette.byId(palette)!!.background, bitmap.getPixel(0, 0))

            // Clicking the first clickable view must start the configuration activity carrying
            // this widget's id.
            find<View>(root) { it.hasOnClickListeners() }!!.performClick()
            assertEquals(id, shadowOf(app).nextStartedActivity.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        }
    }

    @Test
    fun aTickRedrawsTheFaceWidgetsAndSchedulesTheNextTickAfterOneMinute() {
        // Glance runs its updates through WorkManager, so a test WorkManager is started before the
        // broadcast.
        TestWidgets.startWorkManager(app)
        TestWidgets.place(app, StandardFaceWidgetReceiver::class.java, 40)

        app.sendBroadcast(tick)

        // The redrawn image and the next alarm appear asynchronously, so the wait lasts until both
        // exist.
        val view = TestWidgets.awaitView(app, 40) { v ->
            find<ImageView>(v) { it is ImageView } != null && alarms.peekNextScheduledAlarm() != null
        }
        // No selection was saved for id 40, so the standard widget shows its default face, spoken.
        assertEquals("Ambient Time spoken clock", find<ImageView>(view!!) { it is ImageView }!!.contentDescription)
        val next = alarms.peekNextScheduledAlarm()!!
        assertEquals(FaceWidgetTickReceiver::class.java.name, shadowOf(next.operation).savedIntent.component?.className)
        // The next tick must land after now and no more than one minute ahead.
        assertTrue(next.triggerAtTime - SystemClock.elapsedRealtime() in 1..60_000L)
    }

    @Test
    fun theHostsUpdateAfterARestartSchedulesTheTickAgain() {
        TestWidgets.startWorkManager(app)
        TestWidgets.place(app, ShowcaseFaceWidgetReceiver::class.java, 42)
        // Placing a widget alone schedules no tick.
        assertNull(alarms.peekNextScheduledAlarm())
        // the pending result a broadcast delivery gives the receiver, so Glance's goAsync() works
        ShowcaseFaceWidgetReceiver().apply { pendingResult = PendingResult(0, null, null, PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0) }
            .onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(42)))
        // The host's update schedules exactly one tick.
        assertEquals(1, alarms.scheduledAlarms.size)
        assertNotNull(TestWidgets.awaitView(app, 42) { v -> find<ImageView>(v) { it is ImageView } != null })
    }

    @Test
    fun powerSaverIdleOrSevereHeatSlowTheTickToFiveMinutes() {
        TestWidgets.place(app, CompactFaceWidgetReceiver::class.java, 41)
        // Re-syncs the scheduler under the current power state and returns the delay to the next
        // alarm in milliseconds.
        fun interval(): Long {
            WidgetRefreshScheduler.sync(app)
            return alarms.peekNextScheduledAlarm()!!.triggerAtTime - SystemClock.elapsedRealtime()
        }
        power.setIsPowerSaveMode(true)
        assertEquals(300_000L, interval())
        power.setIsPowerSaveMode(false)
        power.setIsDeviceIdleMode(true)
        assertEquals(300_000L, interval())
        power.setIsDeviceIdleMode(false)
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
        // Moderate heat keeps the one-minute interval; only severe heat slows it to five minutes.
        assertEquals(60_000L, interval())
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        assertEquals(300_000L, interval())
        // Repeated syncs replace the alarm instead of adding new ones.
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun aTickWithNoFaceWidgetPlacedCancelsTheTicks() {
        // Built from the same tick intent, so a cancel aimed at the tick matches this alarm.
        val pending = PendingIntent.getBroadcast(app, 0, tick, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        app.getSystemService(AlarmManager::class.java)!!.set(AlarmManager.ELAPSED_REALTIME, 60_000L, pending)

        app.sendBroadcast(tick)
        // Idling the main looper delivers the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(alarms.peekNextScheduledAlarm())
    }
}
