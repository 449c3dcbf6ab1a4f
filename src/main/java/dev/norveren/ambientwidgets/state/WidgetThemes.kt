/*
 * Validates theme IDs and turns them into colors. An ID is accepted if it is a selectable name,
 * one of two older names, or a "legacy-" ID carrying three eight-digit hex colors. palette and
 * clockTheme map IDs to colors and parse legacy IDs directly; legacyId writes a theme back in that
 * form, and clockTheme can read it again.
 */
package dev.norveren.ambientwidgets.state

import dev.norveren.ambientwidgets.ClockWidgetTheme
import dev.norveren.ambientwidgets.faces.FacePalette

/** Selectable baseline colors. */
object WidgetThemes {
    val selectableIds = listOf("bio", "mono", "sodium", "paper", "sky")
    private val androidLegacyIds = setOf("phosphor", "rams")
    private val legacyPattern =
        Regex("""^legacy-([0-9a-fA-F]{8})-([0-9a-fA-F]{8})-([0-9a-fA-F]{8})${'$'}""")

    /**
     * Tries the request, then the fallback, under the same test, then "bio". For example,
     * resolve("neon", "mono") gives "mono" and resolve("neon", "neon") gives "bio".
     */
    fun resolve(requested: String?, fallback: String = "bio"): String {
        return requested
            ?.takeIf { it in selectableIds || it in androidLegacyIds || legacyPattern.matches(it) }
            ?: fallback.takeIf { it in selectableIds || it in androidLegacyIds || legacyPattern.matches(it) }
            ?: "bio"
    }

    /**
     * Named palettes win. Any other legacy ID is built from its parsed colors, with the foreground
     * filling two slots, and any other unknown ID gets the bio palette.
     */
    fun palette(id: String): FacePalette =
        FacePalette.byId(id) ?: legacyPattern.matches(id).let {
            if (it) {
                clockTheme(id).let { theme ->
                    FacePalette(
                        id,
                        theme.backgroundColor,
                        theme.foregroundColor,
                        theme.accentColor,
                        theme.foregroundColor,
                    )
                }
            } else FacePalette.bio
        }

    /**
     * Legacy IDs are parsed here without calling palette, so the two functions do not recurse into
     * each other. Each group is read as a Long and then truncated, so "ffffffff" becomes -1.
     */
    fun clockTheme(id: String): ClockWidgetTheme {
        legacyPattern.matchEntire(id)?.let { match ->
            return ClockWidgetTheme(
                match.groupValues[1].toLong(16).toInt(),
                match.groupValues[2].toLong(16).toInt(),
                match.groupValues[3].toLong(16).toInt(),
            )
        }
        val palette = palette(id)
        return ClockWidgetTheme(palette.background, palette.text, palette.accent)
    }

    /** Encodes a theme's colors as a legacy theme ID. */
    fun legacyId(theme: ClockWidgetTheme): String =
        listOf(theme.backgroundColor, theme.foregroundColor, theme.accentColor)
            .joinToString(prefix = "legacy-", separator = "-") { it.toUInt().toString(16).padStart(8, '0') }
}
