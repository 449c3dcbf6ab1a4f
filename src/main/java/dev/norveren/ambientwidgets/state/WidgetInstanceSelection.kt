/*
 * Describes what one placed widget shows, as one of three variants: a face with a theme, live
 * clock settings, or an information content id.
 */
package dev.norveren.ambientwidgets.state

import java.util.Locale

sealed interface WidgetInstanceSelection {
    data class Clock(val faceId: String, val themeId: String) : WidgetInstanceSelection

    data class LiveClock(
        val themeId: String,
        val showDate: Boolean,
        val timeFormat: LiveTimeFormat,
        val timeZoneMode: LiveTimeZoneMode,
        val timeZoneId: String,
        val localeTag: String = Locale.getDefault().toLanguageTag(),
    ) : WidgetInstanceSelection

    data class Information(val contentId: String) : WidgetInstanceSelection
}
