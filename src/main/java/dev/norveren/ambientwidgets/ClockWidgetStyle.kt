/*
 * Describes how the clock is formatted; locale and time zone default to the device values at the
 * moment an instance is built.
 */
package dev.norveren.ambientwidgets

import java.util.Locale
import java.util.TimeZone

data class ClockWidgetStyle(
  val use24HourTime: Boolean = false,
  val showDate: Boolean = true,
  val localeTag: String = Locale.getDefault().toLanguageTag(),
  val timeZoneId: String = TimeZone.getDefault().id,
  val useSystemTimeFormat: Boolean = true,
  val useSystemTimeZone: Boolean = true,
)
