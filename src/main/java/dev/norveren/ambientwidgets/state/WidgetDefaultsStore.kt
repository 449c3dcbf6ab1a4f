/*
 * Loads and saves the per-definition widget selection. Clock and information widgets delegate
 * storage to their own preference helpers keyed by collection id. Digital and analog live clocks
 * keep their settings in one private preferences file, where each stored value overrides the
 * shared clock configuration's style. Saving validates first and writes nothing when validation
 * rejects the selection.
 */
package dev.norveren.ambientwidgets.state

import android.content.Context

import dev.norveren.ambientwidgets.ClockWidgetManager
import dev.norveren.ambientwidgets.ClockWidgetStyle
import dev.norveren.ambientwidgets.catalog.UtilityWidgetCatalog
import dev.norveren.ambientwidgets.catalog.WidgetCatalog
import dev.norveren.ambientwidgets.faces.FacePalette
import dev.norveren.ambientwidgets.glance.FaceWidgetPreferences
import dev.norveren.ambientwidgets.glance.FaceWidgetSelection
import dev.norveren.ambientwidgets.glance.UtilityWidgetPreferences

object WidgetDefaultsStore {
    private const val prefsName = "ambient_widget_defaults_v2"

    fun load(context: Context, definition: WidgetDefinition): WidgetInstanceSelection {
        return when (definition.kind) {
            WidgetKind.CLOCK -> {
                // Clock and information definitions must carry tier and collection id, or
                // requireNotNull throws IllegalArgumentException.
                val tier = requireNotNull(definition.tier)
                val selection = FaceWidgetPreferences.load(context, requireNotNull(definition.collectionId))
                val faceId = WidgetCatalog.resolveFaceID(selection.faceId, tier)
                // The braun face always gets the braun-white theme regardless of stored palette;
                // other faces resolve the stored palette against the face's default palette id.
                val themeId = if (faceId == "braun") {
                    "braun-white"
                } else {
                    WidgetThemes.resolve(selection.paletteId, FacePalette.defaultFor(faceId).id)
                }
                WidgetInstanceSelection.Clock(faceId = faceId, themeId = themeId)
            }
            WidgetKind.INFORMATION -> {
                val utilityId = UtilityWidgetCatalog.resolveUtilityID(
                    UtilityWidgetPreferences.loadUtilityId(
                        context,
                        requireNotNull(definition.collectionId)
                    ),
                    requireNotNull(definition.tier)
                )
                WidgetInstanceSelection.Information(contentId = utilityId)
            }
            WidgetKind.DIGITAL,
            WidgetKind.ANALOG -> {
                // Missing configuration is allowed here: a default ClockWidgetStyle and the bio
                // theme supply every fallback.
                val configuration = ClockWidgetManager.load(context)
                val style = configuration?.style ?: ClockWidgetStyle()
                val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                // Keys are prefixed with the definition id, e.g. "digital_theme", so several live
                // clock definitions share one file without collisions.
                val prefix = "${definition.id}_"
                WidgetInstanceSelection.LiveClock(
                    themeId = WidgetThemes.resolve(
                        prefs.getString(prefix + "theme", null),
                        configuration?.theme?.let(WidgetThemes::legacyId) ?: "bio"
                    ),
                    showDate = if (prefs.contains(prefix + "show_date")) {
                        prefs.getBoolean(prefix + "show_date", true)
                    } else {
                        style.showDate
                    },
                    timeFormat = prefs.getString(prefix + "time_format", null)
                        ?.let { runCatching { LiveTimeFormat.valueOf(it) }.getOrNull() }
                        ?: when {
                            // System format wins over the 24-hour flag: useSystemTimeFormat false
                            // with use24HourTime true gives TWENTY_FOUR_HOUR, both false gives
                            // TWELVE_HOUR.
                            style.useSystemTimeFormat -> LiveTimeFormat.SYSTEM
                            style.use24HourTime -> LiveTimeFormat.TWENTY_FOUR_HOUR
                            else -> LiveTimeFormat.TWELVE_HOUR
                        },
                    timeZoneMode = prefs.getString(prefix + "time_zone_mode", null)
                        ?.let { runCatching { LiveTimeZoneMode.valueOf(it) }.getOrNull() }
                        ?: if (style.useSystemTimeZone) LiveTimeZoneMode.SYSTEM else LiveTimeZoneMode.SELECTED,
                    timeZoneId = prefs.getString(prefix + "time_zone", null) ?: style.timeZoneId,
                    localeTag = prefs.getString(prefix + "locale", null) ?: style.localeTag
                )
            }
        }
    }

    fun save(context: Context, definition: WidgetDefinition, selection: WidgetInstanceSelection): Boolean {
        // Returns false before touching storage when validation rejects the selection; otherwise
        // the validated copy, not the caller's, is written.
        val validated = validate(definition, selection) ?: return false
        when (validated) {
            is WidgetInstanceSelection.Clock -> FaceWidgetPreferences.save(
                context,
                requireNotNull(definition.collectionId),
                FaceWidgetSelection(validated.faceId, validated.themeId)
            )
            is WidgetInstanceSelection.Information -> UtilityWidgetPreferences.saveUtilityId(
                context,
                requireNotNull(definition.collectionId),
                validated.contentId
            )
            is WidgetInstanceSelection.LiveClock -> {
                // Same prefix and key names as load, and enum names are stored so valueOf can read
                // them back.
                val prefix = "${definition.id}_"
                // All six values go through one editor; apply commits in memory at once and writes
                // to disk in the background.
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .edit()
                    .putString(prefix + "theme", validated.themeId)
                    .putBoolean(prefix + "show_date", validated.showDate)
                    .putString(prefix + "time_format", validated.timeFormat.name)
                    .putString(prefix + "time_zone_mode", validated.timeZoneMode.name)
                    .putString(prefix + "time_zone", validated.timeZoneId)
                    .putString(prefix + "locale", validated.localeTag)
                    .apply()
            }
        }
        return true
    }
}
