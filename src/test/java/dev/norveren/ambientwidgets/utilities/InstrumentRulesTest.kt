/*
 * Tests the instrument layer behind the information widgets. It covers validation and freshness in
 * InstrumentSnapshotContract, all-or-nothing batch writes in InstrumentObservationCache, and the
 * cards OfflineUtilityModels.snapshot builds. The temperature and tide fixtures are valid records
 * around the fixed now, and each check changes one field with copy to trip one rule. snapshot's
 * optional third argument looks up a record by id, so tests inject records without touching the
 * cache.
 */
package dev.norveren.ambientwidgets.utilities

import android.content.Context
import dev.norveren.ambientwidgets.utilities.InstrumentAvailability.AVAILABLE
import dev.norveren.ambientwidgets.utilities.InstrumentAvailability.DENIED
import dev.norveren.ambientwidgets.utilities.InstrumentSnapshotContract.resolve
import dev.norveren.ambientwidgets.utilities.InstrumentSnapshotContract.validationErrors
import dev.norveren.ambientwidgets.utilities.OfflineUtilityModels.snapshot
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

/** The instrument contract, its cache and the offline utility models behind the information widgets. */
@RunWith(RobolectricTestRunner::class)
class InstrumentRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every fixture timestamp below is measured from this instant.
     */
    private val now = 1_706_205_240_000L // 2024-01-25 17:54 UTC, a full moon
    /**
     * Observed exactly one maximum age before now, so at now it sits on the freshness limit.
     */
    private val temperature = InstrumentObservation(
        "temperature", AVAILABLE, "18°", "Clear", listOf("Feels 16°"), "Met", "Met Office", "Harbour", now - 3_600_000, 3_600_000,
    )
    /**
     * Carries the station, datum, prediction flag and disclaimer that the contract demands of tide
     * data.
     */
    private val tide = InstrumentObservation(
        "tide", AVAILABLE, "1.2 m", "Rising", emptyList(), "NOAA", "NOAA", "Bay", now, 1_800_000,
        station = "Pier 7", datum = "MLLW", prediction = true, disclaimer = "Not for navigation",
    )

    @Test
    fun theContractRejectsRecordsThatBreakItsRules() {
        // A plain place name passes with no errors.
        assertEquals(emptyList<String>(), validationErrors(temperature.copy(locationLabel = "Plateau", detail = "Longview")))
        // A label that reads as a coordinate is rejected.
        assertEquals(listOf("temperature contains a raw-coordinate label"), validationErrors(temperature.copy(locationLabel = "Lat 51.5")))
        assertEquals(listOf("Unknown instrument id: wind"), validationErrors(temperature.copy(id = "wind")))
        // The maximum age is fixed per instrument: temperature must use 3600000 ms.
        assertEquals(listOf("temperature maximumAgeMillis must be 3600000"), validationErrors(temperature.copy(maximumAgeMillis = 1)))
        // Errors accumulate in rule order instead of stopping at the first one.
        assertEquals(
            listOf("temperature available data requires headline and detail", "temperature requires an observation timestamp"),
            validationErrors(temperature.copy(headline = "", observedAtMillis = 0)),
        )
        // denied data needs only its explanation
        assertEquals(emptyList<String>(), validationErrors(temperature.copy(availability = DENIED, provider = "", observedAtMillis = 0)))
        // For denied data, the detail serves as the explanation, so an empty detail fails.
        assertEquals(listOf("temperature unavailable or denied data requires an explanation"), validationErrors(temperature.copy(availability = DENIED, detail = "")))
        // Each broken tide field adds its own error, in this order.
        assertEquals(
            listOf("Tide data requires a station", "Tide data requires a datum", "Tide data must be labeled as a prediction", "Tide data requires the not-for-navigation disclaimer"),
            validationErrors(tide.copy(station = "", datum = "", prediction = false, disclaimer = "")),
        )
    }

    @Test
    fun resolveIsFreshUpToTheMaximumAgeThenStaleOrTheRecordsOwnState() {
        assertEquals(InstrumentFreshness.FRESH, resolve(temperature, now).freshness)
        // An age equal to the maximum is still fresh; one millisecond more is stale.
        assertEquals(InstrumentFreshness.STALE, resolve(temperature, now + 1).freshness)
        assertEquals(InstrumentFreshness.DENIED, resolve(temperature.copy(availability = DENIED), now).freshness)
        assertEquals(InstrumentFreshness.UNAVAILABLE, resolve(temperature.copy(availability = InstrumentAvailability.UNAVAILABLE), now).freshness)
        // A missing record resolves as unavailable with no observation.
        assertEquals(ResolvedInstrumentObservation(null, InstrumentFreshness.UNAVAILABLE), resolve(null, now))
        // resolve throws on a record that breaks the contract rather than returning a state.
        assertThrows(IllegalArgumentException::class.java) { resolve(temperature.copy(headline = "lat 5"), now) }
    }

    @Test
    fun theCacheKeepsAValidBatchAndWritesNothingOfABadOne() {
        val records = listOf(temperature.copy(supporting = listOf("Feels 16°", "Wind 12 km/h")), tide)
        // The batch is valid: two records with distinct ids.
        assertTrue(InstrumentObservationCache.writeBatch(app, records))
        assertEquals(records, InstrumentObservationCache.all(app))

        // A duplicate id rejects the whole batch.
        assertThrows(IllegalArgumentException::class.java) { InstrumentObservationCache.writeBatch(app, listOf(tide, tide)) }
        // The valid first record is not written either, since the cache still holds the old batch
        // afterwards.
        assertThrows(IllegalArgumentException::class.java) {
            InstrumentObservationCache.writeBatch(app, listOf(temperature.copy(headline = "20°"), tide.copy(datum = "")))
        }
        assertEquals(records, InstrumentObservationCache.all(app))

        // Bumping the stored schema version makes every read return null.
        app.getSharedPreferences("ambient-time-instrument-cache-v1", Context.MODE_PRIVATE).edit().putInt("schemaVersion", 2).commit()
        assertNull(InstrumentObservationCache.read(app, "tide"))
    }

    @Test
    fun offlineModelsCoverMoonWorldMomentsAndEachCachedState() {
        val at = Date(now)
        // At the fixed now the model computes the moon locally: 100% lit on day 15 of the
        // lunation.
        assertEquals(
            UtilitySnapshot(UtilityStatus.AVAILABLE, "MOON PHASE", "100%", "Full Moon", listOf("Day 15 of lunation", "Local calculation")),
            snapshot("moon-phase", at),
        )
        // This headline depends on London's local hour at 09:00 UTC.
        assertEquals("London is settling into afternoon", snapshot("world-moments", Date(1_706_173_200_000L)).headline) // 09:00 UTC

        // Makes a lookup that ignores the id and always returns the given record.
        val cached = { record: InstrumentObservation -> { _: String -> record } }
        // fresh: UtilityWidgetsTest; stale data stays shown, marked in its detail
        assertEquals("Clear · stale · Met Office", snapshot("temperature", Date(now + 1), cached(temperature)).detail)
        assertEquals(
            UtilitySnapshot(UtilityStatus.UNAVAILABLE, "TEMPERATURE", "Location denied", "Permission off", listOf("No default city is assumed")),
            snapshot("temperature", at, cached(temperature.copy(availability = DENIED, detail = "Permission off"))),
        )
        // An unavailable record shows Unavailable as the headline.
        assertEquals("Unavailable", snapshot("temperature", at, cached(temperature.copy(availability = InstrumentAvailability.UNAVAILABLE))).headline)
        // Tide supporting lines are the location, station with datum, and prediction with
        // disclaimer.
        assertEquals(listOf("Bay", "Station Pier 7 · MLLW", "Prediction · Not for navigation"), snapshot("tide", at, cached(tide)).supporting)
        // Golden hour needs a location, so without one it tells the user to open the app.
        assertEquals(listOf("No default city is assumed", "Open Ambient Time to refresh"), snapshot("golden-hour", at).supporting)
        // An unknown id gives an UNAVAILABLE card labelled UTILITY.
        assertEquals(UtilitySnapshot(UtilityStatus.UNAVAILABLE, "UTILITY", "Unavailable", "Unknown utility id"), snapshot("nope", at))
    }
}
