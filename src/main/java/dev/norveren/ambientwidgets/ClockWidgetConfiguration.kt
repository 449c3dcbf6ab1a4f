package dev.norveren.ambientwidgets

/**
 * launchTarget has no default, so every configuration names an activity to open.
 */
data class ClockWidgetConfiguration(
  val theme: ClockWidgetTheme = ClockWidgetTheme(),
  val style: ClockWidgetStyle = ClockWidgetStyle(),
  val launchTarget: WidgetLaunchTarget,
)
