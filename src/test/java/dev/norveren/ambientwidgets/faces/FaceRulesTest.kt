/*
 * Checks the plain-JVM rules the clock faces are drawn by. These are palette lookup by stored
 * theme id, time-zone and hour-format handling in FaceTime, and each renderer's maths, which the
 * tests call directly as functions. Every instant comes from at(), which parses an absolute UTC
 * time, so results never depend on the test machine's clock. The shared utc environment pins the
 * zone for the tests that measure a day boundary.
 */
package dev.norveren.ambientwidgets.faces

import dev.norveren.ambientwidgets.state.WidgetThemes
import java.util.Calendar
import java.util.Date
import kotlin.math.PI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The clock, palette and per-face rules the renderers draw by (plain JVM: no Android needed). */
class FaceRulesTest {
    /**
     * Forcing UTC keeps day-boundary results independent of the default zone of the machine
     * running the tests.
     */
    private val utc = FaceEnvironment(useUTC = true)
    /**
     * Parses an ISO-8601 instant ending in Z, so each test date is an absolute moment rather than
     * a local time.
     */
    private fun at(iso: String) = Date.from(java.time.Instant.parse(iso))

    @Test
    fun palettesResolveEveryStoredThemeIdAndBraunDefaultsToWhite() {
        // The three extra ids are stored ids outside the selectable list, and byId must still
        // resolve each of them to a palette with the same id.
        for (id in WidgetThemes.selectableIds + listOf("phosphor", "rams", "braun-white")) {
            assertEquals(id, FacePalette.byId(id)?.id)
        }
        // An id with no palette gives null rather than a fallback.
        assertNull(FacePalette.byId("neon"))
        assertSame(FacePalette.braunWhite, FacePalette.defaultFor("braun"))
        assertSame(FacePalette.phosphor, FacePalette.defaultFor("binary"))
    }

    @Test
    fun faceTimeUsesUtcOverTheZoneAndTheChosenHourFormat() {
        val date = at("2024-01-15T14:05:00Z")
        val utcOverZone = FaceEnvironment(useUTC = true, timeZoneId = "Asia/Kolkata")
        // With useUTC set the Kolkata zone is ignored, so 14:05Z stays hour 14 and formats in
        // 24-hour form.
        assertEquals(14, FaceTime.calendar(date, utcOverZone).get(Calendar.HOUR_OF_DAY))
        assertEquals("14:05", FaceTime.formatTime(date, utcOverZone))
        val kolkata12 = FaceEnvironment(use24HourTime = false, timeZoneId = "Asia/Kolkata", localeTag = "en-US")
        // Kolkata is UTC+05:30, so 14:05Z becomes 19:35 local: minute 35, and "7:35 PM" under the
        // en-US 12-hour format.
        assertEquals(35, FaceTime.calendar(date, kolkata12).get(Calendar.MINUTE))
        assertEquals("7:35 PM", FaceTime.formatTime(date, kolkata12))
    }

    @Test
    fun spokenPhraseRoundsDownToFiveAndNamesTheComingHourAfterTheHalf() {
        // Minutes round down to a multiple of five, so 9:07 is "five past" and 9:58 is "five to".
        // From 9:40 on the phrase names the next hour, and both 12:55 and 0:55 wrap to "one".
        val said = mapOf(
            (9 to 0) to "nine o'clock", (9 to 7) to "five past nine", (9 to 15) to "quarter past nine",
            (9 to 30) to "half past nine", (9 to 40) to "twenty to ten", (9 to 58) to "five to ten",
            (12 to 55) to "five to one", (0 to 55) to "five to one",
        )
        said.forEach { (time, phrase) -> assertEquals(phrase, SpokenFaceRenderer.phrase(time.first, time.second)) }
    }

    @Test
    fun braunHandAnglesCountFromTwelveAndSweepOnlyWhenSmooth() {
        // Angles are in radians clockwise from twelve. With the third argument false, the 500 ms
        // fraction is dropped, so the second hand sits at 0.
        val (hour, minute, second) = BraunFaceRenderer.handAngles(at("2024-01-15T22:30:00.500Z"), true, false)
        assertEquals(10.5 / 12 * 2 * PI, hour, 1e-9) // 22:30 is drawn as 10:30, about 5.50 rad
        // Thirty minutes is half a turn, so the minute hand is at PI.
        assertEquals(PI, minute, 1e-9)
        assertEquals(0.0, second, 1e-9)
        // With the third argument true, the half second sweeps the hand 0.5/60 of a turn.
        assertEquals(0.5 / 60 * 2 * PI, BraunFaceRenderer.handAngles(at("2024-01-15T22:30:00.500Z"), true, true).third, 1e-9)
        // half a second before 1970: 59.5 s, not 58.5
        assertEquals(59.5 / 60 * 2 * PI, BraunFaceRenderer.handAngles(Date(-500), true, true).third, 1e-9)
    }

    @Test
    fun moonPhaseRunsFromTheReferenceNewMoonBothWays() {
        // The mean synodic month in days, scaled to milliseconds.
        val synodicMs = 29.530588853 * 86_400_000
        // The reference new moon as a Julian day, moved to Unix epoch milliseconds by subtracting
        // 2440587.5, the Julian day of the epoch.
        val newMoonMs = (2_451_550.1 - 2_440_587.5) * 86_400_000
        // Builds an instant a given number of lunations from the reference, so the expected phase
        // is the fractional part of months.
        fun phaseAt(months: Double) = MoonTrackFaceRenderer.moonPhaseFraction(Date((newMoonMs + months * synodicMs).toLong()))
        assertEquals(0.25, phaseAt(0.25), 1e-6)
        assertEquals(0.5, phaseAt(100.5), 1e-6)
        // -0.25 lunations gives 0.75, so the fraction is wrapped into [0, 1) instead of going
        // negative.
        assertEquals(0.75, phaseAt(-0.25), 1e-6) // before the reference new moon
        // Illumination is 0 at new moon, one half at a quarter, and 1 at phase 0.5, the full moon.
        assertEquals(0.0, MoonTrackFaceRenderer.illumination(0.0), 1e-12)
        assertEquals(0.5, MoonTrackFaceRenderer.illumination(0.25), 1e-12)
        assertEquals(1.0, MoonTrackFaceRenderer.illumination(0.5), 1e-12)
        // new moon of the 8 April 2024 solar eclipse
        assertTrue(MoonTrackFaceRenderer.illumination(MoonTrackFaceRenderer.moonPhaseFraction(at("2024-04-08T18:21:00Z"))) < 0.01)
    }

    @Test
    fun meteorWarpFollowsTheTwelveHourDial() {
        // Hours 0 and 12 both map to 12, 20 maps to 8 and 23 to 11, as read on a twelve-hour dial.
        assertEquals(listOf(12, 1, 12, 8, 11), listOf(0, 1, 12, 20, 23).map(MeteorWarpFaceRenderer::warpFactor))
        // Both counts fit 26 + 12 × warp factor: hour 13 has warp 1, giving 38, and hour 0 has
        // warp 12, giving 170.
        assertEquals(38, MeteorWarpFaceRenderer.activeStreakCount(13))
        assertEquals(170, MeteorWarpFaceRenderer.activeStreakCount(0))
    }

    @Test
    fun convoyFormationIndexWrapsAnyHourIntoTwelve() {
        // -1 maps to 11, so the index is a floor modulo; Kotlin's % would give -1.
        assertEquals(listOf(0, 0, 1, 11, 11), listOf(0, 12, 13, 23, -1).map(SpaceRageConvoyFaceRenderer::formationIndex))
    }

    @Test
    fun meteorBounceCrossesOneGridLinePerSecondAndEndsWhereTheNextMinuteStarts() {
        // A coordinate within 1e-9 of an integer counts as lying on a grid line.
        fun onLine(v: Double) = Math.abs(v - Math.rint(v)) < 1e-9
        // Minutes -1, 0 and a large count check that negative, zero and large minute numbers
        // follow the same rules.
        for (minute in listOf(-1L, 0L, 28_333_334L)) {
            val p = MeteorBounceFaceRenderer.trajectory(minute)
            // 122 doubles hold 61 (x, y) points, one for each second from 0 through 60.
            assertEquals(122, p.size)
            val next = MeteorBounceFaceRenderer.trajectory(minute + 1)
            // The next minute starts on a corner of the unit square.
            assertTrue(next[0] in listOf(0.0, 1.0) && next[1] in listOf(0.0, 1.0))
            // Corners are numbered x + 2y, so (1, 0) is 1 and (0, 1) is 2. endpointCorner must
            // name the corner where the next minute begins.
            assertEquals((next[0] + 2 * next[1]).toInt(), MeteorBounceFaceRenderer.endpointCorner(minute))
            for (i in 1..59) {
                val (x, y) = p[2 * i] to p[2 * i + 1]
                // At every interior second exactly one coordinate lies on a grid line; the failure
                // message names the second and minute.
                assertTrue("second $i of $minute: ($x, $y)", onLine(x) != onLine(y))
                // the drifting axis stops at least 0.15 short of a line
                assertTrue(Math.abs((if (onLine(x)) y else x).let { it - Math.rint(it) }) >= 0.15 - 1e-9)
            }
            // Second 60, the last point, sits on a corner on both axes.
            assertTrue(onLine(p[120]) && onLine(p[121]))
        }
    }

    @Test
    fun sortieDoctrineShieldAndGravityPulse() {
        // As far as these samples show: under 15 is PATROL, 15–29 INTERCEPT, 30 FLEET ENGAGEMENT,
        // 45 CAPITAL ARRIVAL, 50–57 SIEGE CLIMAX, and 58–59 GRAVITY SIEGE.
        assertEquals(
            listOf("PATROL", "INTERCEPT", "INTERCEPT", "FLEET ENGAGEMENT", "CAPITAL ARRIVAL", "SIEGE CLIMAX",
                "SIEGE CLIMAX", "GRAVITY SIEGE", "GRAVITY SIEGE"),
            listOf(14, 15, 29, 30, 45, 50, 57, 58, 59).map(SpaceRageSortieFaceRenderer::doctrine),
        )
        // At midnight in the given zone the whole day remains, exactly 1.0.
        assertEquals(1.0, SpaceRageSortieFaceRenderer.dayRemainingFraction(at("2024-01-15T00:00:00Z"), utc), 0.0)
        // One second before midnight leaves 1/86400 of the day.
        assertEquals(1.0 / 86_400, SpaceRageSortieFaceRenderer.dayRemainingFraction(at("2024-01-15T23:59:59Z"), utc), 1e-12)
        // local midnight in Tokyo
        assertEquals(1.0, SpaceRageSortieFaceRenderer.dayRemainingFraction(at("2024-01-15T15:00:00Z"),
            FaceEnvironment(timeZoneId = "Asia/Tokyo")), 0.0)
        // 73.6 % rounds to 74; the HUD truncates, the spoken value rounds
        assertEquals("06:20, INTERCEPT, shield 74 percent",
            SpaceRageSortieFaceRenderer.accessibilityValue(at("2024-01-15T06:20:00Z"), utc))

        fun pulse(minute: Int, second: Int, ms: Double, reduced: Boolean = false) =
            SpaceRageSortieFaceRenderer.gravityDischargeStrength(minute, second, ms, reduced)
        // The samples fit sin(π·t/10) for t seconds after 59:50. That gives 0 at t = 0, sin(π/4)
        // at t = 2.5 (59:52.5) and a peak of 1 at t = 5 (59:55).
        assertEquals(1.0, pulse(59, 55, 0.0), 1e-12)
        assertEquals(Math.sin(PI / 4), pulse(59, 52, 0.5), 1e-12)
        assertEquals(0.0, pulse(59, 50, 0.0), 1e-12)
        // The strength is zero before 59:50 or outside minute 59, and whenever the reduced flag is
        // set.
        assertEquals(0.0, pulse(59, 49, 0.9) + pulse(58, 55, 0.0) + pulse(59, 55, 0.0, reduced = true), 0.0)
    }
}
