/*
 * Builds the display snapshot for one utility widget id at a given moment, without any network
 * access. snapshot sends ids listed by InstrumentSnapshotContract through a caller-supplied
 * observation lookup. cachedSnapshot turns that observation into status, headline, detail and
 * supporting lines according to its freshness, and unavailableSnapshot is the fallback when no
 * record resolves. Moon phase and world moments are computed from the date alone, and the other
 * known ids get fixed unavailable text. The object holds no state, so calls can come in any order.
 */
package dev.norveren.ambientwidgets.utilities

import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.roundToInt

object OfflineUtilityModels {
    fun snapshot(
        utilityId: String,
        date: Date,
        cachedObservation: (String) -> InstrumentObservation? = { null },
    ): UtilitySnapshot {
        // This check runs before the when below, so an id listed in InstrumentSnapshotContract.ids
        // takes the cache path even if a branch below also names it. With the default lookup the
        // observation passed on is null.
        if (utilityId in InstrumentSnapshotContract.ids) {
            return cachedSnapshot(utilityId, date, cachedObservation(utilityId))
                ?: unavailableSnapshot(utilityId)
        }

        return when (utilityId) {
            "moon-phase" -> moonPhase(date)
            "world-moments" -> worldMoments(date)
            "seven-day-forecast" -> UtilitySnapshot(UtilityStatus.UNAVAILABLE, "FORECAST", "7-day", "Live forecast not on Android yet", listOf("Offline clocks and moon still available"))
            "tide" -> UtilitySnapshot(UtilityStatus.UNAVAILABLE, "TIDE", "—", "Illustrative model only on Android", listOf("Live tide charts stay on iOS for now"))
            "rain" -> UtilitySnapshot(UtilityStatus.UNAVAILABLE, "RAIN", "—%", "Live weather not on Android yet", listOf("Moon phase and golden hour work offline"))
            "temperature" -> UtilitySnapshot(UtilityStatus.UNAVAILABLE, "TEMPERATURE", "—°", "Live weather not on Android yet", listOf("Open Ambient Time for offline clocks"))
            else -> UtilitySnapshot(UtilityStatus.UNAVAILABLE, "UTILITY", "Unavailable", "Unknown utility id")
        }
    }

    private fun cachedSnapshot(
        utilityId: String,
        date: Date,
        observation: InstrumentObservation?,
    ): UtilitySnapshot? {
        val resolved = InstrumentSnapshotContract.resolve(observation, date.time)
        val record = resolved.record ?: return null
        val title = title(utilityId)
        // Takes attribution if it is non-blank, then provider, then an empty string, which
        // attributedDetail skips.
        val attribution = listOf(record.attribution, record.provider).firstOrNull { it.isNotBlank() }.orEmpty()
        // Station and datum lines are added only for the tide id, and only when the record reports
        // AVAILABLE.
        val tideContext = if (utilityId == "tide" && record.availability == InstrumentAvailability.AVAILABLE) {
            listOf("Station ${record.station} · ${record.datum}", "Prediction · ${record.disclaimer}")
        } else {
            emptyList()
        }
        return when (resolved.freshness) {
            InstrumentFreshness.FRESH -> UtilitySnapshot(
                UtilityStatus.AVAILABLE,
                title,
                record.headline,
                attributedDetail(record.detail, attribution),
                listOf(record.locationLabel).filter(String::isNotBlank) + record.supporting + tideContext,
            )
            // Same as FRESH except that a stale marker goes on the detail before attribution is
            // appended, so the attribution check also sees the marker.
            InstrumentFreshness.STALE -> UtilitySnapshot(
                UtilityStatus.AVAILABLE,
                title,
                record.headline,
                attributedDetail("${record.detail} · stale", attribution),
                listOf(record.locationLabel).filter(String::isNotBlank) + record.supporting + tideContext,
            )
            // Denied and unavailable records keep the record's detail but drop its location and
            // supporting lines in favour of a fixed note.
            InstrumentFreshness.DENIED -> UtilitySnapshot(
                UtilityStatus.UNAVAILABLE,
                title,
                "Location denied",
                record.detail,
                listOf("No default city is assumed"),
            )
            InstrumentFreshness.UNAVAILABLE -> UtilitySnapshot(
                UtilityStatus.UNAVAILABLE,
                title,
                "Unavailable",
                record.detail,
                listOf("No default city is assumed"),
            )
        }
    }

    private fun unavailableSnapshot(utilityId: String) = UtilitySnapshot(
        UtilityStatus.UNAVAILABLE,
        title(utilityId),
        "Unavailable",
        "No cached phone data",
        if (utilityId == "golden-hour") listOf("No default city is assumed", "Open Ambient Time to refresh") else listOf("Open Ambient Time to refresh"),
    )

    private fun title(id: String) = when (id) {
        "golden-hour" -> "GOLDEN HOUR"
        "seven-day-forecast" -> "FORECAST"
        "rain" -> "RAIN"
        "tide" -> "TIDE"
        "temperature" -> "TEMPERATURE"
        else -> "UTILITY"
    }

    /**
     * Appends attribution unless it is blank or already appears in detail, ignoring case. Detail
     * "Clear" with "Source" gives "Clear · Source", while "Clear via source" is left unchanged.
     */
    private fun attributedDetail(detail: String, attribution: String) =
        if (attribution.isBlank() || detail.contains(attribution, ignoreCase = true)) detail else "$detail · $attribution"

    private fun moonPhase(date: Date): UtilitySnapshot {
        val synodic = 29.530588853
        // Julian day of the date minus a reference new moon, wrapped into one synodic month
        val phase = ((date.time / 86_400_000.0 + 2_440_587.5 - 2_451_550.1) % synodic + synodic) % synodic
        val cycle = phase / synodic
        // Cosine curve over the cycle fraction: 0 gives 0%, 0.25 gives 50% and 0.5 gives 100%.
        val illumination = ((1 - kotlin.math.cos(cycle * 2 * kotlin.math.PI)) / 2 * 100).roundToInt()
        // Branches are tested top to bottom, so each bound is the upper edge of its band. New Moon
        // covers both ends of the cycle, for example 0.98.
        val label = when {
            cycle < 0.03 || cycle > 0.97 -> "New Moon"
            cycle < 0.22 -> "Waxing Crescent"
            cycle < 0.28 -> "First Quarter"
            cycle < 0.47 -> "Waxing Gibbous"
            cycle < 0.53 -> "Full Moon"
            cycle < 0.72 -> "Waning Gibbous"
            cycle < 0.78 -> "Last Quarter"
            else -> "Waning Crescent"
        }
        return UtilitySnapshot(
            UtilityStatus.AVAILABLE,
            "MOON PHASE",
            "$illumination%",
            label,
            listOf("Day ${phase.roundToInt()} of lunation", "Local calculation"),
        )
    }

    private fun worldMoments(date: Date): UtilitySnapshot {
        // The hour is read in UTC as 0 to 23, so the result does not depend on the device time
        // zone.
        val hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = date }.get(Calendar.HOUR_OF_DAY)
        val moments = listOf(
            "Tokyo is mid-morning coffee" to "Osaka · Seoul",
            "London is settling into afternoon" to "Dublin · Lagos",
            "New York is finding its stride" to "Toronto · Bogotá",
            "São Paulo is golden and loud" to "Buenos Aires",
            "Reykjavík is quiet light" to "Nuuk",
            "Cairo is warm evening air" to "Athens · Rome",
            "Sydney is deep night hush" to "Auckland",
            "Delhi is late and still moving" to "Mumbai · Karachi",
        )
        // There are eight entries, so each one repeats every eight hours. Hour 13 gives 13 % 8 =
        // 5, the Cairo line, and so do hours 5 and 21.
        val (headline, places) = moments[hour % moments.size]
        return UtilitySnapshot(
            UtilityStatus.AVAILABLE,
            "WORLD MOMENTS",
            headline,
            places,
            listOf("UTC hour $hour", "Poetic, not a schedule"),
        )
    }
}
