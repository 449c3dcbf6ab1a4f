/*
 * Checks the content widget in two states. With nothing stored, it shows three placeholder texts,
 * no view has a click listener, and running ContentWidgetOpenAction directly starts no activity.
 * With a title, headline, colour and link written to the "ambient_content_widget" preferences, it
 * shows the title and headline, colours the headline, and a click leads to an ACTION_VIEW intent
 * for the link. The click result is polled for because it arrives through the main looper rather
 * than during performClick.
 */
package dev.norveren.ambientwidgets

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import dev.norveren.ambientwidgets.glance.drawPlaced
import dev.norveren.ambientwidgets.glance.find
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 14: the content widget shows stored content or its placeholder; a tap opens the stored link. */
@RunWith(RobolectricTestRunner::class)
class ContentWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each call builds a fresh view for widget id 60 at 200 by 120 dp; the same id is turned into
     * a GlanceId when the action is run directly.
     */
    private fun draw() = drawPlaced(ContentWidgetReceiver::class.java, 60, DpSize(200.dp, 120.dp))

    @Test
    fun withNothingStoredItShowsThePlaceholderAndOpensNothing() {
        val view = draw()
        assertEquals(
            listOf("Widget", "Open the app to load content.", "Widget content is not available yet."),
            TestWidgets.texts(view),
        )
        assertNull(find<View>(view) { it.hasOnClickListeners() })
        // Runs the action without a click, since nothing is clickable, so the no-link path is
        // still exercised.
        runBlocking { ContentWidgetOpenAction().onAction(app, GlanceAppWidgetManager(app).getGlanceIdBy(60), actionParametersOf()) }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun storedContentIsShownAndATapOpensItsLink() {
        // commit writes synchronously, so the values are present before draw reads them.
        app.getSharedPreferences("ambient_content_widget", Context.MODE_PRIVATE).edit()
            .putString("title", "Launch").putString("headline", "Liftoff at 09:30")
            .putInt("foreground", 0xFFFFCC00.toInt()).putString("action_uri", "https://example.com/launch").commit()

        val view = draw()
        assertEquals(listOf("Launch", "Liftoff at 09:30"), TestWidgets.texts(view))
        val headline = find<TextView>(view) { it is TextView && it.text.toString() == "Liftoff at 09:30" }!!
        // The stored foreground int becomes the headline's text colour.
        assertEquals(0xFFFFCC00.toInt(), headline.currentTextColor)

        // the tap runs ContentWidgetOpenAction through Glance's callback receiver
        find<View>(view) { it.hasOnClickListeners() }!!.performClick()
        // The loop runs for at most 10 seconds, idling the main looper 100 ms per round, and stops
        // as soon as an activity start is recorded.
        var opened: Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (opened == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            opened = shadowOf(app).nextStartedActivity
        }
        // The !! fails the test if the deadline passed with nothing started.
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("https://example.com/launch", opened.dataString)
    }
}
