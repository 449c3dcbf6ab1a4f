/*
 * Stores instrument observations in private shared preferences and rebuilds them one id at a time.
 * writeBatch validates the whole batch, then writes each field under an "id.field" key, stamps the
 * schema version and commits. read accepts only contract ids under the current schema version and
 * fills absent fields with empty or zero defaults. It returns null when availability is unreadable
 * or the rebuilt record fails validation. all reads the contract ids in their listed order and
 * skips the nulls.
 */
package dev.norveren.ambientwidgets.utilities

import android.content.Context
import kotlin.jvm.JvmStatic

/** Bounded instrument snapshot store backed by shared preferences. */
object InstrumentObservationCache {
    private const val preferencesName = "ambient-time-instrument-cache-v1"
    private const val separator = "\u001F"

    @JvmStatic
    fun writeBatch(context: Context, records: List<InstrumentObservation>): Boolean {
        // Duplicate ids would write to the same keys in one editor, so they are rejected before
        // anything is written.
        require(records.map { it.id }.distinct().size == records.size) {
            "Instrument snapshot ids must be unique"
        }
        // A single invalid record throws here, before the editor exists, so a failing batch stores
        // nothing.
        records.forEach(InstrumentSnapshotContract::requireValid)
        val editor = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit()
        // Only the given ids' keys are replaced; ids missing from the batch keep whatever was
        // stored earlier.
        records.forEach { r ->
            val prefix = r.id + "."
            editor.putString(prefix + "availability", r.availability.name)
                .putString(prefix + "headline", r.headline)
                .putString(prefix + "detail", r.detail)
                .putString(prefix + "supporting", r.supporting.joinToString(separator))
                .putString(prefix + "provider", r.provider)
                .putString(prefix + "attribution", r.attribution)
                .putString(prefix + "locationLabel", r.locationLabel)
                .putLong(prefix + "observedAtMillis", r.observedAtMillis)
                .putLong(prefix + "maximumAgeMillis", r.maximumAgeMillis)
                .putString(prefix + "station", r.station)
                .putString(prefix + "datum", r.datum)
                .putBoolean(prefix + "prediction", r.prediction)
                .putString(prefix + "disclaimer", r.disclaimer)
        }
        // Read rejects any other version, so this must be written together with the records.
        editor.putInt("schemaVersion", InstrumentSnapshotContract.schemaVersion)
        return editor.commit()
    }

    @JvmStatic
    fun read(context: Context, id: String): InstrumentObservation? {
        if (id !in InstrumentSnapshotContract.ids) return null
        val p = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        // A missing version reads as 0 and never matches, so a cache that was never written yields
        // null.
        if (p.getInt("schemaVersion", 0) != InstrumentSnapshotContract.schemaVersion) return null
        val prefix = "$id."
        val availability = runCatching {
            // A missing availability becomes the empty name, which valueOf rejects; runCatching
            // turns that failure into null.
            InstrumentAvailability.valueOf(p.getString(prefix + "availability", null) ?: "")
        }.getOrNull() ?: return null
        // An empty stored supporting string becomes an empty list, because splitting it would give
        // [""], a blank line that validation rejects.
        val observation = InstrumentObservation(
            id = id,
            availability = availability,
            headline = p.getString(prefix + "headline", "") ?: "",
            detail = p.getString(prefix + "detail", "") ?: "",
            supporting = (p.getString(prefix + "supporting", "") ?: "")
                .takeIf { it.isNotEmpty() }
                ?.split(separator)
                .orEmpty(),
            provider = p.getString(prefix + "provider", "") ?: "",
            attribution = p.getString(prefix + "attribution", "") ?: "",
            locationLabel = p.getString(prefix + "locationLabel", "") ?: "",
            observedAtMillis = p.getLong(prefix + "observedAtMillis", 0),
            maximumAgeMillis = p.getLong(prefix + "maximumAgeMillis", 0),
            station = p.getString(prefix + "station", "") ?: "",
            datum = p.getString(prefix + "datum", "") ?: "",
            prediction = p.getBoolean(prefix + "prediction", false),
            disclaimer = p.getString(prefix + "disclaimer", "") ?: "",
        )
        // Stored data is rechecked, so a record that breaks the contract gives null instead of
        // throwing; for example, AVAILABLE with observedAtMillis defaulted to 0.
        return observation.takeIf { InstrumentSnapshotContract.validationErrors(it).isEmpty() }
    }

    @JvmStatic
    fun all(context: Context): List<InstrumentObservation> =
        InstrumentSnapshotContract.ids.mapNotNull { read(context, it) }
}
