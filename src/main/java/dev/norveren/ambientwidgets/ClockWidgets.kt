/*
 * Turns a stored live-clock selection into a ClockWidgetStyle. From that style it derives either
 * nullable overrides for text clocks or a formatted time string from SimpleDateFormat.
 */
package dev.norveren.ambientwidgets

import dev.norveren.ambientwidgets.state.LiveTimeFormat
import dev.norveren.ambientwidgets.state.LiveTimeZoneMode
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun WidgetInstanceSelection.LiveClock.toClockWidgetStyle(): ClockWidgetStyle {
    // With the SYSTEM format, use24HourTime is false and useSystemTimeFormat is true. Only
    // TWENTY_FOUR_HOUR sets use24HourTime.
    return ClockWidgetStyle(
        use24HourTime = timeFormat == LiveTimeFormat.TWENTY_FOUR_HOUR,
        showDate = showDate,
        localeTag = localeTag,
        timeZoneId = timeZoneId,
        useSystemTimeFormat = timeFormat == LiveTimeFormat.SYSTEM,
        useSystemTimeZone = timeZoneMode == LiveTimeZoneMode.SYSTEM,
    )
}

fun liveClockOverrides(style: ClockWidgetStyle): LiveClockOverrides {
    // SYSTEM gives null, so the device setting decides. Otherwise 24-hour gives "HH:mm" and
    // 12-hour gives "h:mm a", which shows 2:05 PM in an English locale.
    val timePattern = when {
        style.useSystemTimeFormat -> null
        style.use24HourTime -> "HH:mm"
        else -> "h:mm a"
    }
    // In system-zone mode any stored timeZoneId is ignored.
    val configuredTimeZoneId = if (style.useSystemTimeZone) null else style.timeZoneId
    return LiveClockOverrides(
        timePattern = timePattern,
        timeZoneId = configuredTimeZoneId,
    )
}

fun formatTime(date: Date, style: ClockWidgetStyle): String {
    // The pattern's localised text, such as AM/PM markers, comes from localeTag.
    val formatter = SimpleDateFormat(
        if (style.use24HourTime) "HH:mm" else "h:mm a",
        Locale.forLanguageTag(style.localeTag),
    ).apply {
        // The device zone unless one is selected; an unrecognised zone id yields GMT, not an error.
        timeZone =
            if (style.useSystemTimeZone) TimeZone.getDefault() else TimeZone.getTimeZone(style.timeZoneId)
    }
    return formatter.format(date)
}
