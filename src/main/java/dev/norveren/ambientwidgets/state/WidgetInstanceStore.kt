/*
 * Persists one typed settings row per AppWidget ID in a private SharedPreferences file, with each
 * field under its own per-ID key. A read checks the stored schema version and definition ID,
 * decodes the fields for the definition's kind, and passes the result through validate. Writes
 * also go through validate, so the caller's raw values are never stored. loadOrSeed fills a
 * missing or rejected row from the project defaults. load, loadOrSeed, save and remove share one
 * lock, so loadOrSeed's read and seed-write cannot interleave with another writer using them.
 */
package dev.norveren.ambientwidgets.state

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import java.util.TimeZone

/**
 * Typed synchronous baseline selected by one launcher-instance ID.
 *
 * New placements are seeded from the project-wide defaults. Later edits to
 * those defaults do not reconfigure widgets that already have a stored row.
 */
object WidgetInstanceStore {
    private const val prefsName = "ambient_widget_instances_v1"
    /**
     * read returns null for any row whose stored version differs from this value, so changing it
     * makes loadOrSeed reseed every widget from defaults.
     */
    private const val schemaVersion = 1
    private val lock = Any()

    /**
     * Returns null when no valid row exists; unlike loadOrSeed it never writes.
     */
    fun load(context: Context, appWidgetId: Int, definition: WidgetDefinition): WidgetInstanceSelection? = synchronized(lock) {
        read(context, appWidgetId, definition)
    }

    /** Self-heals missing or mismatched rows from project defaults. Call only for owned IDs. */
    fun loadOrSeed(context: Context, appWidgetId: Int, definition: WidgetDefinition): WidgetInstanceSelection {
        synchronized(lock) {
            // read rejects a row for a wrong version, another definition's ID, a missing face or
            // content, or a failed validate; such a row is overwritten below rather than repaired
            // field by field.
            read(context, appWidgetId, definition)?.let { return it }
            // The defaults go through validate as well; if they cannot be normalized for this
            // definition, error throws IllegalStateException and nothing is written.
            val seeded = validate(definition, WidgetDefaultsStore.load(context, definition))
                ?: error("No valid default for ${definition.id}")
            // The commit result is ignored, so the seeded selection is returned even if the write
            // failed.
            write(context, appWidgetId, definition, seeded)
            return seeded
        }
    }

    /** Applies only to this AppWidget ID; returns false when the requested pairing is illegal. */
    fun save(context: Context, appWidgetId: Int, definition: WidgetDefinition, selection: WidgetInstanceSelection): Boolean = synchronized(lock) {
        // The normalized copy is stored, not the caller's object, so an unlisted time zone is
        // saved as the device zone; the result is commit's Boolean.
        val normalized = validate(definition, selection) ?: return false
        write(context, appWidgetId, definition, normalized)
    }

    /** Configuration receivers may only mutate widgets this registry still declares. */
    fun saveOwned(context: Context, appWidgetId: Int, selection: WidgetInstanceSelection): Boolean {
        // Returns false without writing when the registry has no definition for this ID.
        val definition = WidgetDefinitionRegistry.forWidgetId(context, appWidgetId) ?: return false
        return save(context, appWidgetId, definition, selection)
    }

    fun remove(context: Context, appWidgetId: Int) = synchronized(lock) {
        // All ten field keys are removed whatever kind the row was, and commit blocks until the
        // change is on disk.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            .remove(key(appWidgetId, "version"))
            .remove(key(appWidgetId, "definition"))
            .remove(key(appWidgetId, "face"))
            .remove(key(appWidgetId, "content"))
            .remove(key(appWidgetId, "theme"))
            .remove(key(appWidgetId, "show_date"))
            .remove(key(appWidgetId, "time_format"))
            .remove(key(appWidgetId, "time_zone_mode"))
            .remove(key(appWidgetId, "time_zone"))
            .remove(key(appWidgetId, "locale"))
            .commit()
        // Makes the function return Unit instead of commit's Boolean.
        Unit
    }

    /** Removes stored rows whose widget IDs are not active; returns how many were removed. */
    fun removeOrphans(context: Context, activeIds: Set<Int> = WidgetDefinitionRegistry.allInstalledIds(context)): Int {
        // Only a row's version key counts it as stored, so a row without that key is never found
        // here.
        val stored = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).all.keys
        // The pattern also accepts negative IDs, so "widget_-3_version" yields -3; keys for other
        // fields are ignored.
        val owned = stored.mapNotNull { key ->
            Regex("^widget_(-?\\d+)_version$").matchEntire(key)?.groupValues?.get(1)?.toIntOrNull()
        }.toSet()
        // With stored IDs {4, 9} and active IDs {9}, only row 4 is removed and 1 is returned.
        val orphans = owned - activeIds
        orphans.forEach { remove(context, it) }
        return orphans.size
    }

    private fun read(context: Context, appWidgetId: Int, definition: WidgetDefinition): WidgetInstanceSelection? {
        val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // A missing version reads as 0, which does not equal schemaVersion, so an absent row
        // returns null.
        if (preferences.getInt(key(appWidgetId, "version"), 0) != schemaVersion) return null
        if (preferences.getString(key(appWidgetId, "definition"), null) != definition.id) return null
        // The stored definition ID has matched, so the definition's kind decides which keys are
        // read; keys for other kinds are ignored.
        val selection = when (definition.kind) {
            WidgetKind.CLOCK -> WidgetInstanceSelection.Clock(
                preferences.getString(key(appWidgetId, "face"), null) ?: return null,
                preferences.getString(key(appWidgetId, "theme"), null) ?: "bio",
            )
            WidgetKind.INFORMATION -> WidgetInstanceSelection.Information(
                preferences.getString(key(appWidgetId, "content"), null) ?: return null,
            )
            // Every live-clock field has a fallback, so this branch never returns null; an unknown
            // enum name becomes SYSTEM, and a missing zone or locale takes the device default at
            // read time.
            WidgetKind.DIGITAL, WidgetKind.ANALOG -> WidgetInstanceSelection.LiveClock(
                themeId = preferences.getString(key(appWidgetId, "theme"), null) ?: "phosphor",
                showDate = preferences.getBoolean(key(appWidgetId, "show_date"), true),
                timeFormat = preferences.getString(key(appWidgetId, "time_format"), null)
                    ?.let { runCatching { LiveTimeFormat.valueOf(it) }.getOrNull() }
                    ?: LiveTimeFormat.SYSTEM,
                timeZoneMode = preferences.getString(key(appWidgetId, "time_zone_mode"), null)
                    ?.let { runCatching { LiveTimeZoneMode.valueOf(it) }.getOrNull() }
                    ?: LiveTimeZoneMode.SYSTEM,
                timeZoneId = preferences.getString(key(appWidgetId, "time_zone"), null) ?: TimeZone.getDefault().id,
                localeTag = preferences.getString(key(appWidgetId, "locale"), null) ?: Locale.getDefault().toLanguageTag(),
            )
        }
        // Values edited outside this object are corrected here, but the corrected row is not
        // written back.
        return validate(definition, selection)
    }

    private fun write(
        context: Context,
        appWidgetId: Int,
        definition: WidgetDefinition,
        selection: WidgetInstanceSelection,
    ): Boolean {
        // Version and definition ID are written in the same commit as the fields they describe.
        val editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            .putInt(key(appWidgetId, "version"), schemaVersion)
            .putString(key(appWidgetId, "definition"), definition.id)
        // Only the keys for this selection's type are put; Clock and LiveClock share the theme
        // key.
        when (selection) {
            is WidgetInstanceSelection.Clock -> editor
                .putString(key(appWidgetId, "face"), selection.faceId)
                .putString(key(appWidgetId, "theme"), selection.themeId)
            is WidgetInstanceSelection.Information -> editor.putString(key(appWidgetId, "content"), selection.contentId)
            is WidgetInstanceSelection.LiveClock -> editor
                .putString(key(appWidgetId, "theme"), selection.themeId)
                .putBoolean(key(appWidgetId, "show_date"), selection.showDate)
                .putString(key(appWidgetId, "time_format"), selection.timeFormat.name)
                .putString(key(appWidgetId, "time_zone_mode"), selection.timeZoneMode.name)
                .putString(key(appWidgetId, "time_zone"), selection.timeZoneId)
                .putString(key(appWidgetId, "locale"), selection.localeTag)
        }
        // Synchronous write; false means the change was not persisted.
        return editor.commit()
    }

    /**
     * For ID 42 and field "face" this gives "widget_42_face"; the pattern in removeOrphans depends
     * on this format for the version key.
     */
    private fun key(appWidgetId: Int, field: String): String {
        return "widget_${appWidgetId}_$field"
    }
}
