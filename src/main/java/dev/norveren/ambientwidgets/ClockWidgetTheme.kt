package dev.norveren.ambientwidgets

/**
 * Colours of a live clock widget. The defaults are the configuration screens' own dark background,
 * light text and cyan accent.
 */
data class ClockWidgetTheme(
  val backgroundColor: Int = 0xFF040912.toInt(),
  val foregroundColor: Int = 0xFFEAF2FB.toInt(),
  val accentColor: Int = 0xFF5CD9FF.toInt(),
)
