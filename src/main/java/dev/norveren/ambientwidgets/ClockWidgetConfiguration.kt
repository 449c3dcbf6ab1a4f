/*
 * Bundles the theme, style and launch target into one widget configuration, and rebuilds a style
 * from stored values in which the two system flags may be missing.
 */
package dev.norveren.ambientwidgets

data class ClockWidgetConfiguration(
  val theme: ClockWidgetTheme = ClockWidgetTheme(),
  val style: ClockWidgetStyle = ClockWidgetStyle(),
  val launchTarget: WidgetLaunchTarget,
)

/**
 * A null flag means it was never stored, so it becomes true, which matches the ClockWidgetStyle
 * default.
 */
internal fun restoredClockWidgetStyle(
  use24HourTime: Boolean,
  showDate: Boolean,
  localeTag: String,
  timeZoneId: String,
  useSystemTimeFormat: Boolean?,
  useSystemTimeZone: Boolean?,
): ClockWidgetStyle =
  ClockWidgetStyle(
    use24HourTime = use24HourTime,
    showDate = showDate,
    localeTag = localeTag,
    timeZoneId = timeZoneId,
    useSystemTimeFormat = useSystemTimeFormat ?: true,
    useSystemTimeZone = useSystemTimeZone ?: true,
  )
