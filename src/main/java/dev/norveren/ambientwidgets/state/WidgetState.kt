/*
 * Normalizes a selection against its widget definition, returning null when the selection's type
 * does not fit that definition. Clock faces and information content are resolved through the
 * catalogs for the definition's tier. Live-clock themes, time zones and locale tags are replaced
 * by valid values.
 */
package dev.norveren.ambientwidgets.state

import dev.norveren.ambientwidgets.catalog.UtilityWidgetCatalog
import dev.norveren.ambientwidgets.catalog.WidgetCatalog
import dev.norveren.ambientwidgets.faces.FacePalette
import java.util.Locale
import java.util.TimeZone

/** Ignores stale or corrupted values instead of letting an impossible ID choose a layout. */
fun validate(definition: WidgetDefinition, selection: WidgetInstanceSelection): WidgetInstanceSelection? = when {
    // Kind and selection type must match together; a Clock selection for a DIGITAL definition
    // falls through to null. The tier-based branches throw if definition.tier is null. The braun
    // face always gets "braun-white", and other faces fall back to their palette's default theme.
    definition.kind == WidgetKind.CLOCK && selection is WidgetInstanceSelection.Clock -> {
        val face = WidgetCatalog.resolveFaceID(selection.faceId, requireNotNull(definition.tier))
        val defaultTheme = FacePalette.defaultFor(face).id
        val theme = if (face == "braun") "braun-white" else WidgetThemes.resolve(selection.themeId, defaultTheme)
        WidgetInstanceSelection.Clock(face, theme)
    }
    definition.kind == WidgetKind.INFORMATION && selection is WidgetInstanceSelection.Information ->
        WidgetInstanceSelection.Information(UtilityWidgetCatalog.resolveUtilityID(selection.contentId, requireNotNull(definition.tier)))
    // A zone ID is kept only if the runtime lists it, otherwise the device zone is used. The
    // locale tag is round-tripped into normalized form, falling back to the device locale if that
    // throws.
    definition.supportsLiveClockControls && selection is WidgetInstanceSelection.LiveClock -> selection.copy(
        themeId = WidgetThemes.resolve(selection.themeId),
        timeZoneId = selection.timeZoneId.takeIf(TimeZone.getAvailableIDs().toList()::contains) ?: TimeZone.getDefault().id,
        localeTag = runCatching { Locale.forLanguageTag(selection.localeTag).toLanguageTag() }
            .getOrDefault(Locale.getDefault().toLanguageTag()),
    )
    else -> null
}
