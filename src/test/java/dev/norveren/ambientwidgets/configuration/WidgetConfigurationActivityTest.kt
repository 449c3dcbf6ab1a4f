/*
 * Drives WidgetConfigurationActivity as a launcher would. A widget id is bound with
 * TestWidgets.place, the activity is built from an APPWIDGET_CONFIGURE intent, and radios found by
 * tag, text fields and the Save or Cancel buttons are used. After Save the tests read
 * WidgetInstanceStore back, wait for AppWidgetManager to hold a view for the id, and check the
 * result. Cancel, Back, an unknown id, or an id unbound before Save must leave RESULT_CANCELED and
 * nothing stored. Some tests call TestWidgets.startWorkManager first so Glance's update path is
 * initialised; the internal helpers here are shared with WidgetListScreensTest.
 */
package dev.norveren.ambientwidgets.configuration

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import dev.norveren.ambientwidgets.DigitalClockWidgetReceiver
import dev.norveren.ambientwidgets.R
import dev.norveren.ambientwidgets.TestWidgets
import dev.norveren.ambientwidgets.glance.CompactFaceWidgetReceiver
import dev.norveren.ambientwidgets.glance.ShowcaseFaceWidgetReceiver
import dev.norveren.ambientwidgets.glance.StandardFaceWidgetReceiver
import dev.norveren.ambientwidgets.glance.StandardUtilityWidgetReceiver
import dev.norveren.ambientwidgets.state.LiveTimeFormat.TWENTY_FOUR_HOUR
import dev.norveren.ambientwidgets.state.LiveTimeZoneMode.SELECTED
import dev.norveren.ambientwidgets.state.WidgetChoiceSelection.choiceId
import dev.norveren.ambientwidgets.state.WidgetChoiceSelection.replacingChoice
import dev.norveren.ambientwidgets.state.WidgetDefaultsStore
import dev.norveren.ambientwidgets.state.WidgetDefinition
import dev.norveren.ambientwidgets.state.WidgetDefinitionRegistry
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection.Clock
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection.Information
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection.LiveClock
import dev.norveren.ambientwidgets.state.WidgetInstanceStore
import dev.norveren.ambientwidgets.state.WidgetKind
import dev.norveren.ambientwidgets.state.WidgetUpdateDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import java.util.TimeZone

/**
 * A getter rather than a stored value, so each access returns the current test's application and
 * never one left over from an earlier test.
 */
internal val context: Context get() = RuntimeEnvironment.getApplication()

/**
 * The !! makes a mistyped definition id fail at once.
 */
internal fun definition(id: String) = WidgetDefinitionRegistry.byId(id)!!

/**
 * Depth-first, parent before children in child order: a group holding A (which holds C) and B
 * yields group, A, C, B.
 */
internal fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/**
 * The search starts at the content view, so only the activity's own layout is searched.
 */
internal inline fun <reified T : View> Activity.views(): List<T> =
    findViewById<View>(android.R.id.content)!!.tree().filterIsInstance<T>()

/**
 * single throws on zero or several matches, so each lookup also asserts the label is unique.
 */
internal fun Activity.button(text: Int) = views<Button>().single { it.text == getString(text) }

/**
 * Tags are either choice id strings such as "tide" or enum values such as TWENTY_FOUR_HOUR,
 * matched by equality.
 */
internal fun Activity.radio(tag: Any) = views<RadioButton>().single { it.tag == tag }

/**
 * isShown needs the view and every ancestor visible, so text that is present but hidden does not
 * count.
 */
internal fun Activity.shows(text: Int) = views<TextView>().any { it.isShown && it.text == getString(text) }

/** Job 17: the configuration screen, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class WidgetConfigurationActivityTest {
    /** The intent a launcher sends when the widget is placed. */
    private fun open(id: Int, intent: Intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .setClass(context, WidgetConfigurationActivity::class.java).putExtra(EXTRA_APPWIDGET_ID, id)) =
        Robolectric.buildActivity(WidgetConfigurationActivity::class.java, intent).setup()

    @Test
    fun faceWidgetSaveStoresFaceAndThemeRedrawsTheWidgetAndReturnsOk() {
        TestWidgets.startWorkManager(context)
        TestWidgets.place(context, StandardFaceWidgetReceiver::class.java, 5)
        val activity = open(5).get()
        activity.radio("tide").performClick()
        activity.radio("sky").performClick()

        // The screen has exactly one ImageView, the preview, drawn as a 720 by 380 bitmap.
        val preview = activity.views<ImageView>().single()
        val bitmap = (preview.drawable as BitmapDrawable).bitmap
        assertEquals(720 to 380, bitmap.width to bitmap.height)
        assertEquals("Tide preview", preview.contentDescription)
        // The theme shows as the colour of the preview's parent background.
        assertEquals(0xFF0B2A4A.toInt(), ((preview.parent as View).background as ColorDrawable).color) // sky
        // Choosing options only changes the preview; the widget has no view until Save.
        assertNull(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(5))

        activity.button(R.string.widget_configuration_save).performClick()
        assertEquals(Clock("tide", "sky"), WidgetInstanceStore.load(context, 5, definition("standard")))
        // With a predicate that is always true, awaitView returns as soon as any view exists, so
        // non-null means the widget was drawn after the save.
        assertNotNull(TestWidgets.awaitView(context, 5) { true })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result intent hands the same widget id back, as a configure activity's result must.
        assertEquals(5, shadowOf(activity).resultIntent.getIntExtra(EXTRA_APPWIDGET_ID, -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aSaveWhileTheWidgetsGlanceSessionIsOpenShowsTheNewFace() {
        TestWidgets.startWorkManager(context)
        TestWidgets.place(context, ShowcaseFaceWidgetReceiver::class.java, 9)
        // Yields the first ImageView content description in the tree, or null when there is no
        // view or no described image.
        fun face(view: View?) = view?.tree()?.firstNotNullOfOrNull { (it as? ImageView)?.contentDescription }
        runBlocking { WidgetUpdateDispatcher.refresh(context, 9) }
        assertEquals("Ambient Time wordclock clock", face(TestWidgets.awaitView(context, 9) { face(it) != null }))

        val activity = open(9).get()
        activity.radio("cosmic").performClick()
        activity.button(R.string.widget_configuration_save).performClick()
        // If the cosmic face never appears within 30 s, awaitView returns the last view and this
        // assertion reports the face it still shows.
        assertEquals("Ambient Time cosmic clock", face(TestWidgets.awaitView(context, 9) { face(it) == "Ambient Time cosmic clock" }))
    }

    @Test
    fun liveClockSaveStoresFormatZoneAndTypedLocale() {
        TestWidgets.place(context, DigitalClockWidgetReceiver::class.java, 6)
        val activity = open(6).get()
        val zones = activity.views<Spinner>().single()
        // The zone spinner stays disabled until the SELECTED zone mode is chosen.
        assertFalse(zones.isEnabled)
        activity.radio(TWENTY_FOUR_HOUR).performClick()
        activity.radio(SELECTED).performClick()
        assertTrue(zones.isEnabled)
        // The index comes from the sorted list of available zone ids, matching the order the
        // spinner is expected to list them in.
        zones.setSelection(TimeZone.getAvailableIDs().sorted().indexOf("Asia/Tokyo"))
        // Idling lets the spinner's selection callback run before Save reads it.
        shadowOf(Looper.getMainLooper()).idle()
        // still focused: Save reads the field itself
        activity.views<EditText>().single { it.tag == "locale-field" }.setText("fr-CA")

        activity.button(R.string.widget_configuration_save).performClick()
        // The cast fails if anything other than a LiveClock was stored for the digital type.
        val stored = WidgetInstanceStore.load(context, 6, definition("digital")) as LiveClock
        assertEquals(listOf(TWENTY_FOUR_HOUR, SELECTED, "Asia/Tokyo", "fr-CA"),
            listOf(stored.timeFormat, stored.timeZoneMode, stored.timeZoneId, stored.localeTag))
        assertNotNull(TestWidgets.awaitView(context, 6) { true })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun informationWidgetSaveStoresTheChosenContent() {
        TestWidgets.startWorkManager(context)
        TestWidgets.place(context, StandardUtilityWidgetReceiver::class.java, 7)
        val activity = open(7).get()
        val worldMoments = activity.radio("world-moments")
        assertEquals("World Moments", worldMoments.text)
        worldMoments.performClick()
        // Only the preview TextView carries a content description, so it is found by that.
        assertEquals("World Moments preview", activity.views<TextView>().single { it.contentDescription != null }.contentDescription)

        activity.button(R.string.widget_configuration_save).performClick()
        assertEquals(Information("world-moments"), WidgetInstanceStore.load(context, 7, definition("standard-utility")))
        assertNotNull(TestWidgets.awaitView(context, 7) { true })
    }

    @Test
    fun cancelAndBackLeaveTheResultCancelledAndStoreNothing() {
        TestWidgets.place(context, StandardFaceWidgetReceiver::class.java, 5)
        val cancelled = open(5).get()
        cancelled.radio("cipher").performClick()
        cancelled.button(R.string.widget_configuration_cancel).performClick()
        // A second activity for the same id, this time left with Back instead of Cancel.
        val backed = open(5).get()
        backed.onBackPressedDispatcher.onBackPressed()
        for (activity in listOf(cancelled, backed)) {
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        }
        // Neither exit path wrote a selection for id 5.
        assertNull(WidgetInstanceStore.load(context, 5, definition("standard")))
    }

    @Test
    fun unknownWidgetShowsTheErrorAndOnlyCancel() {
        // Id 99 was never placed, so the screen shows only the error text and a Cancel button.
        val activity = open(99, WidgetConfigurationActivity.forWidget(context, 99)).get()
        assertTrue(activity.shows(R.string.widget_configuration_error))
        assertEquals(listOf(activity.getString(R.string.widget_configuration_cancel)),
            activity.views<Button>().map { it.text.toString() })
        activity.button(R.string.widget_configuration_cancel).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun saveForAWidgetRemovedMeanwhileShowsTheSaveErrorAndStaysOpen() {
        TestWidgets.place(context, StandardFaceWidgetReceiver::class.java, 5)
        val activity = open(5).get()
        assertFalse(activity.shows(R.string.widget_configuration_save_error))
        // the user deletes the widget from the home screen (Robolectric has no unbind call)
        val infos = ShadowAppWidgetManager::class.java.getDeclaredField("widgetInfos").apply { isAccessible = true }
        (infos.get(shadowOf(AppWidgetManager.getInstance(context))) as MutableMap<*, *>).remove(5)

        // Id 5 is no longer bound when Save runs, so the save is refused.
        activity.button(R.string.widget_configuration_save).performClick()
        assertTrue(activity.shows(R.string.widget_configuration_save_error))
        // The screen stays open with the error so the user can still cancel.
        assertFalse(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNull(WidgetInstanceStore.load(context, 5, definition("standard")))
    }

    @Test
    fun theDraftSurvivesRecreation() {
        TestWidgets.place(context, StandardFaceWidgetReceiver::class.java, 5)
        // The controller is kept so recreate can rebuild the activity; get() afterwards returns
        // the new instance.
        val face = open(5, WidgetConfigurationActivity.forWidget(context, 5))
        face.get().radio("cipher").performClick()
        face.get().radio("paper").performClick()
        // Recreation destroys and rebuilds the activity, so both radios and the preview must come
        // back from saved state.
        face.recreate()
        assertTrue(face.get().radio("cipher").isChecked && face.get().radio("paper").isChecked)
        assertEquals("Cipher preview", face.get().views<ImageView>().single().contentDescription)

        TestWidgets.place(context, DigitalClockWidgetReceiver::class.java, 6)
        val live = open(6)
        live.get().radio(TWENTY_FOUR_HOUR).performClick()
        // single also asserts the live-clock screen has just one text field.
        live.get().views<EditText>().single().setText("de-AT")
        live.recreate()
        assertTrue(live.get().radio(TWENTY_FOUR_HOUR).isChecked)
        assertEquals("de-AT", live.get().views<EditText>().single().text.toString())
    }

    @Test
    fun braunHidesTheThemeChoiceAndLeavingItPicksASelectableTheme() {
        TestWidgets.place(context, CompactFaceWidgetReceiver::class.java, 8)
        val activity = open(8).get()
        activity.radio("braun").performClick()
        // While braun is selected, the bio theme radio is gone from the screen.
        assertTrue(activity.views<RadioButton>().none { it.tag == "bio" })
        activity.radio("binary").performClick()
        // Leaving braun brings the theme radios back with bio checked.
        assertTrue(activity.radio("bio").isChecked)
    }

    @Test
    fun replacingAChoiceKeepsToWhatTheSizeOffers() {
        val standard = definition("standard")
        val utility = definition("standard-utility")
        // The face is swapped and the theme sky is kept; a face the size does not offer, such as
        // braun here, gives null.
        assertEquals(Clock("tide", "sky"), replacingChoice(standard, Clock("spoken", "sky"), "tide"))
        assertNull(replacingChoice(standard, Clock("spoken", "sky"), "braun")) // a small-only face
        assertEquals(Information("rain"), replacingChoice(utility, Information("tide"), "rain"))
        // seven-day-forecast is not offered by the standard-utility definition, so the replacement
        // is null.
        assertNull(replacingChoice(utility, Information("tide"), "seven-day-forecast"))
        // A live-clock selection has no choice id, so no replacement is possible for it.
        val live = WidgetDefaultsStore.load(context, definition("digital"))
        assertNull(choiceId(live))
        assertNull(replacingChoice(definition("digital"), live, "tide"))
    }

    @Test
    fun unknownIdsAreNamedFromTheirWords() {
        // Hyphens and underscores split the words and each word gets a capital initial:
        // "night-owl_3d" becomes "Night Owl 3d".
        assertEquals("Night Owl 3d", WidgetDefinition("night-owl_3d", WidgetKind.CLOCK, Any::class.java).displayName())
        assertEquals("Pocket Sun", utilityName("pocket-sun"))
    }
}
