/*
 * Holds the fixed instrument ids, the schema version and the rules every observation must meet.
 * validationErrors collects each broken rule as a message rather than stopping at the first one.
 * requireValid turns any messages into a single IllegalArgumentException. The cache uses it on
 * write and resolve uses it before classifying freshness.
 */
package dev.norveren.ambientwidgets.utilities

object InstrumentSnapshotContract {
    /**
     * Stamped on every cache batch; read rejects any stored value that differs.
     */
    const val schemaVersion = 1
    const val wearPath = "/ambient-time/instruments/v1"
    val ids = listOf("temperature", "rain", "seven-day-forecast", "tide", "golden-hour")
    /**
     * Maximum age per id, in milliseconds, which a record must match exactly. For example, tide is
     * 30 * 60_000 = 1,800,000 ms.
     */
    val maximumAges = mapOf(
        "temperature" to 60 * 60_000L,
        "rain" to 60 * 60_000L,
        "seven-day-forecast" to 3 * 60 * 60_000L,
        "tide" to 30 * 60_000L,
        "golden-hour" to 15 * 60_000L,
    )

    fun validationErrors(record: InstrumentObservation): List<String> = buildList {
        if (record.id !in ids) add("Unknown instrument id: ${record.id}")
        // Unknown ids have no entry here and skip this check, since the id check above already
        // reports them.
        maximumAges[record.id]?.let { if (record.maximumAgeMillis != it) add("${record.id} maximumAgeMillis must be $it") }
        if (record.headline.length > 80) add("${record.id} headline is too long")
        if (record.detail.length > 180) add("${record.id} detail is too long")
        // Allows at most seven supporting lines, each non-blank and no longer than 180 characters.
        if (record.supporting.size > 7 || record.supporting.any { it.isBlank() || it.length > 180 }) add("${record.id} supporting lines are invalid")
        if (record.locationLabel.length > 80) add("${record.id} location label is too long")
        if (record.availability == InstrumentAvailability.AVAILABLE) {
            if (record.headline.isBlank() || record.detail.isBlank()) add("${record.id} available data requires headline and detail")
            if (record.provider.isBlank() || record.provider.length > 80) add("${record.id} available data requires a bounded provider name")
            if (record.attribution.isBlank() || record.attribution.length > 180) add("${record.id} available data requires attribution")
            if (record.observedAtMillis <= 0L) add("${record.id} requires an observation timestamp")
        }
        if (record.availability != InstrumentAvailability.AVAILABLE && record.detail.isBlank()) add("${record.id} unavailable or denied data requires an explanation")
        if (record.id == "tide" && record.availability == InstrumentAvailability.AVAILABLE) {
            if (record.station.isBlank()) add("Tide data requires a station")
            if (record.datum.isBlank()) add("Tide data requires a datum")
            if (!record.prediction) add("Tide data must be labeled as a prediction")
            if (!record.disclaimer.contains("not for navigation", ignoreCase = true)) add("Tide data requires the not-for-navigation disclaimer")
        }
        // Matches lat, latitude, lon or longitude in any case when neither side is a letter. "lat
        // 51" and "lon:" match, but "plate" and "along" do not.
        val coordinateLabel = Regex("(^|[^a-z])(lat(itude)?|lon(gitude)?)([^a-z]|$)", RegexOption.IGNORE_CASE)
        // Provider, attribution and disclaimer are not scanned.
        val labels = listOf(record.headline, record.detail, record.locationLabel, record.station) + record.supporting
        if (labels.any { coordinateLabel.containsMatchIn(it) }) add("${record.id} contains a raw-coordinate label")
    }

    fun requireValid(record: InstrumentObservation): InstrumentObservation {
        val errors = validationErrors(record)
        require(errors.isEmpty()) { errors.joinToString("; ") }
        return record
    }

    fun resolve(
        record: InstrumentObservation?,
        nowMillis: Long = System.currentTimeMillis(),
    ): ResolvedInstrumentObservation {
        // A missing record becomes UNAVAILABLE without any validation.
        if (record == null) return ResolvedInstrumentObservation(null, InstrumentFreshness.UNAVAILABLE)
        requireValid(record)
        return ResolvedInstrumentObservation(
            record,
            when (record.availability) {
                InstrumentAvailability.DENIED -> InstrumentFreshness.DENIED
                InstrumentAvailability.UNAVAILABLE -> InstrumentFreshness.UNAVAILABLE
                // A future timestamp clamps the age to 0 and counts as FRESH, and an age equal to
                // the maximum is still FRESH. For example, tide observed 1,800,001 ms ago is
                // STALE.
                InstrumentAvailability.AVAILABLE -> if ((nowMillis - record.observedAtMillis).coerceAtLeast(0) > record.maximumAgeMillis) InstrumentFreshness.STALE else InstrumentFreshness.FRESH
            },
        )
    }
}
