/*
 * Saves the clock widget configuration in a private SharedPreferences file and reads it back.
 * configure writes every field in one edit and then refreshes the widgets through
 * ClockWidgetUpdater. configureDefaults writes a default configuration only when load finds
 * nothing; otherwise it just refreshes. load treats the launch target as the sign that a
 * configuration exists and fills every other missing key with a default.
 */
package dev.norveren.ambientwidgets

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.JvmStatic

object ClockWidgetManager {
  private const val preferencesName = "ambient_widgets"
  private const val launchTargetKey = "launch_target"
  private const val backgroundKey = "background"
  private const val foregroundKey = "foreground"
  private const val accentKey = "accent"
  private const val use24HourKey = "use_24_hour"
  private const val showDateKey = "show_date"
  private const val localeKey = "locale"
  private const val timeZoneKey = "time_zone"
  private const val useSystemTimeFormatKey = "use_system_time_format"
  private const val useSystemTimeZoneKey = "use_system_time_zone"

  @JvmStatic
  fun configure(
    context: Context,
    configuration: ClockWidgetConfiguration,
  ) {
    // apply() updates the in-memory preferences at once and writes to disk in the background, so
    // the refresh below can already read the new values.
    context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
      .edit()
      .putString(launchTargetKey, configuration.launchTarget.activityClassName)
      .putInt(backgroundKey, configuration.theme.backgroundColor)
      .putInt(foregroundKey, configuration.theme.foregroundColor)
      .putInt(accentKey, configuration.theme.accentColor)
      .putBoolean(use24HourKey, configuration.style.use24HourTime)
      .putBoolean(showDateKey, configuration.style.showDate)
      .putString(localeKey, configuration.style.localeTag)
      .putString(timeZoneKey, configuration.style.timeZoneId)
      .putBoolean(useSystemTimeFormatKey, configuration.style.useSystemTimeFormat)
      .putBoolean(useSystemTimeZoneKey, configuration.style.useSystemTimeZone)
      .apply()
    refresh(context)
  }

  @JvmStatic
  fun configureDefaults(
    context: Context,
    launchActivityClassName: String,
  ) {
    // Existing settings are never overwritten here, so a later call with a different class name
    // keeps the launch target stored first.
    if (load(context) == null) {
      configure(
        context,
        ClockWidgetConfiguration(
          launchTarget = WidgetLaunchTarget(launchActivityClassName),
        ),
      )
    } else {
      refresh(context)
    }
  }

  @JvmStatic
  fun refresh(context: Context) {
    ClockWidgetUpdater.refreshAll(context)
  }

  internal fun load(context: Context): ClockWidgetConfiguration? {
    val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    // Without a launch target nothing counts as configured, and null tells configureDefaults to
    // write defaults.
    val launchActivityClassName = preferences.getString(launchTargetKey, null) ?: return null
    // A default theme supplies the fallback colors for any color key that is missing.
    val defaultTheme = ClockWidgetTheme()
    return ClockWidgetConfiguration(
      theme =
        ClockWidgetTheme(
          backgroundColor = preferences.getInt(backgroundKey, defaultTheme.backgroundColor),
          foregroundColor = preferences.getInt(foregroundKey, defaultTheme.foregroundColor),
          accentColor = preferences.getInt(accentKey, defaultTheme.accentColor),
        ),
      style =
        restoredClockWidgetStyle(
          use24HourTime = preferences.getBoolean(use24HourKey, false),
          showDate = preferences.getBoolean(showDateKey, true),
          localeTag = preferences.getString(localeKey, Locale.getDefault().toLanguageTag())
            ?: Locale.getDefault().toLanguageTag(),
          timeZoneId = preferences.getString(timeZoneKey, TimeZone.getDefault().id)
            ?: TimeZone.getDefault().id,
          useSystemTimeFormat = preferences.optionalBoolean(useSystemTimeFormatKey),
          useSystemTimeZone = preferences.optionalBoolean(useSystemTimeZoneKey),
        ),
      launchTarget = WidgetLaunchTarget(launchActivityClassName),
    )
  }

  // Returns null when the key was never stored, so callers can fall back to their own default.
  private fun SharedPreferences.optionalBoolean(key: String): Boolean? =
    if (contains(key)) getBoolean(key, true) else null
}
