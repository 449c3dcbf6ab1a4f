/*
 * Robolectric tests of the widget state layer: per-id rows in WidgetInstanceStore, per-type
 * defaults in WidgetDefaultsStore, validate, and WidgetThemes. Selections are normalised on save
 * and load, so each test compares what load returns rather than what it saved. A row records its
 * definition: reading it with another definition yields null, and loadOrSeed writes over it.
 * Live-clock defaults follow the style saved through ClockWidgetManager until their own are
 * stored.
 */
package dev.norveren.ambientwidgets.state

import dev.norveren.ambientwidgets.ClockWidgetConfiguration
import dev.norveren.ambientwidgets.ClockWidgetManager
import dev.norveren.ambientwidgets.ClockWidgetStyle
import dev.norveren.ambientwidgets.ClockWidgetTheme
import dev.norveren.ambientwidgets.TestWidgets
import dev.norveren.ambientwidgets.WidgetLaunchTarget
import dev.norveren.ambientwidgets.faces.FacePalette
import dev.norveren.ambientwidgets.glance.FaceWidgetPreferences
import dev.norveren.ambientwidgets.glance.FaceWidgetSelection
import dev.norveren.ambientwidgets.glance.StandardFaceWidgetReceiver
import dev.norveren.ambientwidgets.state.LiveTimeFormat.SYSTEM
import dev.norveren.ambientwidgets.state.LiveTimeFormat.TWELVE_HOUR
import dev.norveren.ambientwidgets.state.LiveTimeFormat.TWENTY_FOUR_HOUR
import dev.norveren.ambientwidgets.state.LiveTimeZoneMode.SELECTED
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection.Clock
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection.Information
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection.LiveClock
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.TimeZone

/** The selection rules the widgets rest on: instance rows, defaults, validation, themes, catalogs. */
@RunWith(RobolectricTestRunner::class)
class WidgetStateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Fails with a null-pointer exception on an unknown definition id.
     */
    private fun def(id: String) = WidgetDefinitionRegistry.byId(id)!!
    private val compact = def("compact")
    private val standard = def("standard")
    /**
     * ARGB colours; the legacy theme id is built from them and must round-trip.
     */
    private val theme = ClockWidgetTheme(0xFF112233.toInt(), 0xFFAABBCC.toInt(), 0x80FF0000.toInt())

    @Test
    fun instanceRowsAreNormalisedKeptPerDefinitionAndRemoved() {
        // a face the size does not offer and an unknown theme are replaced; braun always gets braun-white
        WidgetInstanceStore.save(app, 1, compact, Clock("cipher", "nope"))
        // Compact does not offer cipher, which falls back to binary; the unknown theme falls back
        // to phosphor.
        assertEquals(Clock("binary", "phosphor"), WidgetInstanceStore.load(app, 1, compact))
        WidgetInstanceStore.save(app, 2, compact, Clock("braun", "sky"))
        assertEquals(Clock("braun", "braun-white"), WidgetInstanceStore.load(app, 2, compact))
        // A clock definition refuses an information selection; save returns false and stores
        // nothing.
        assertFalse(WidgetInstanceStore.save(app, 3, compact, Information("tide")))

        // a row stored for another definition reads as absent and is reseeded over
        assertNull(WidgetInstanceStore.load(app, 2, standard))
        // loadOrSeed writes standard's default, spoken in phosphor, over the row. The compact row
        // therefore reads as absent afterwards.
        assertEquals(Clock("spoken", "phosphor"), WidgetInstanceStore.loadOrSeed(app, 2, standard))
        assertNull(WidgetInstanceStore.load(app, 2, compact))

        WidgetInstanceStore.remove(app, 1)
        assertNull(WidgetInstanceStore.load(app, 1, compact))

        // rows of widgets no longer placed are orphans
        TestWidgets.place(app, StandardFaceWidgetReceiver::class.java, 2)
        WidgetInstanceStore.save(app, 4, compact, Clock("spoken", "sky"))
        // Row 1 was removed and row 3 never saved, so row 4 is the only orphan; the placed id 2
        // keeps its row.
        assertEquals(1, WidgetInstanceStore.removeOrphans(app))
        assertNull(WidgetInstanceStore.load(app, 4, compact))
        assertEquals(Clock("spoken", "phosphor"), WidgetInstanceStore.load(app, 2, standard))
    }

    @Test
    fun faceAndInformationDefaultsAreStoredPerWidgetType() {
        WidgetDefaultsStore.save(app, compact, Clock("moon-track", "paper"))
        assertEquals(Clock("moon-track", "paper"), WidgetDefaultsStore.load(app, compact))
        FaceWidgetPreferences.save(app, "compact", FaceWidgetSelection("braun", "sky"))
        // A selection saved through FaceWidgetPreferences for the same type now wins, with braun
        // normalised to braun-white.
        assertEquals(Clock("braun", "braun-white"), WidgetDefaultsStore.load(app, compact))

        val utility = def("standard-utility")
        // With nothing stored, the standard utility defaults to tide.
        assertEquals(Information("tide"), WidgetDefaultsStore.load(app, utility))
        WidgetDefaultsStore.save(app, utility, Information("world-moments"))
        assertEquals(Information("world-moments"), WidgetDefaultsStore.load(app, utility))
    }

    @Test
    fun liveClockDefaultsFollowTheSavedClockStyleUntilTheirOwnAreStored() {
        val digital = def("digital")
        // With nothing stored, the digital clock uses the bio theme with the system format and
        // zone, naming the device's default zone.
        assertEquals(LiveClock("bio", true, SYSTEM, LiveTimeZoneMode.SYSTEM, TimeZone.getDefault().id), WidgetDefaultsStore.load(app, digital))

        val style = ClockWidgetStyle(true, false, timeZoneId = "Europe/Oslo", useSystemTimeFormat = false, useSystemTimeZone = false)
        ClockWidgetManager.configure(app, ClockWidgetConfiguration(theme, style, WidgetLaunchTarget("x.Main")))
        // The style's theme is carried as its legacy id. Non-system format and zone become
        // TWENTY_FOUR_HOUR and SELECTED with Oslo.
        val fromStyle = LiveClock(WidgetThemes.legacyId(theme), false, TWENTY_FOUR_HOUR, SELECTED, "Europe/Oslo")
        assertEquals(fromStyle, WidgetDefaultsStore.load(app, digital))

        val own = LiveClock("mono", true, TWELVE_HOUR, LiveTimeZoneMode.SYSTEM, "Asia/Tokyo")
        WidgetDefaultsStore.save(app, digital, own)
        assertEquals(own, WidgetDefaultsStore.load(app, digital))
        // Defaults stored for digital do not leak into analog, which still follows the style.
        assertEquals(fromStyle, WidgetDefaultsStore.load(app, def("analog")))
    }

    @Test
    fun validateRejectsAnotherKindsSelectionAndRepairsUnknownValues() {
        val clock = LiveClock("nope", true, SYSTEM, SELECTED, "Mars/Olympus")
        assertNull(validate(compact, Information("tide")))
        // A selection of the wrong kind for the definition yields null rather than a repair.
        assertNull(validate(standard, clock))
        // The unknown theme becomes bio and the unknown zone the device default; every other field
        // is kept.
        assertEquals(clock.copy(themeId = "bio", timeZoneId = TimeZone.getDefault().id), validate(def("analog"), clock))
        // utilities the size does not offer fall back to its default
        assertEquals(Information("temperature"), validate(def("compact-utility"), Information("seven-day-forecast")))
        // Compact utility offers moon-phase, so it is kept as is.
        assertEquals(Information("moon-phase"), validate(def("compact-utility"), Information("moon-phase")))
    }

    @Test
    fun themesResolveThroughTheirFallbacksAndLegacyIdsRoundTrip() {
        assertEquals("rams", WidgetThemes.resolve("rams"))
        assertEquals("sky", WidgetThemes.resolve("nope", "sky"))
        // resolve returns the id if known, otherwise the fallback if known, otherwise bio.
        assertEquals("bio", WidgetThemes.resolve(null, "nope"))

        val legacy = WidgetThemes.legacyId(theme)
        // The legacy id spells the three colours as lowercase eight-digit hex, background,
        // foreground then accent, joined by hyphens.
        assertEquals("legacy-ff112233-ffaabbcc-80ff0000", legacy)
        assertEquals(legacy, WidgetThemes.resolve(legacy))
        assertEquals(theme, WidgetThemes.clockTheme(legacy))
        // A legacy palette reuses the foreground colour in both the second and fifth colour slots.
        assertEquals(FacePalette(legacy, theme.backgroundColor, theme.foregroundColor, theme.accentColor, theme.foregroundColor), WidgetThemes.palette(legacy))
        // An unknown id resolves to the bio palette.
        assertEquals(FacePalette.bio, WidgetThemes.palette("nope"))
    }
}
