package dev.norveren.ambientwidgets

/** The activity a widget opens when it has no widget id of its own to configure. */
data class WidgetLaunchTarget(
  val activityClassName: String,
)
