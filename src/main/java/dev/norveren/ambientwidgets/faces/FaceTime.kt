package dev.norveren.ambientwidgets.faces

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The wall clock every face reads, as the environment sets it. */
object FaceTime {
    /** UTC when useUTC is set, otherwise the given zone or, without one, the device zone. */
    fun calendar(date: Date, env: FaceEnvironment): Calendar =
        Calendar.getInstance(zone(env), locale(env)).apply { time = date }

    /** 14:05 gives "14:05" in 24-hour time and "2:05 PM" in 12-hour time in an English locale. */
    fun formatTime(date: Date, env: FaceEnvironment): String =
        SimpleDateFormat(if (env.use24HourTime) "HH:mm" else "h:mm a", locale(env))
            .apply { timeZone = zone(env) }
            .format(date)

    private fun zone(env: FaceEnvironment): TimeZone = when {
        env.useUTC -> TimeZone.getTimeZone("UTC")
        env.timeZoneId != null -> TimeZone.getTimeZone(env.timeZoneId)
        else -> TimeZone.getDefault()
    }

    private fun locale(env: FaceEnvironment): Locale =
        env.localeTag?.let(Locale::forLanguageTag) ?: Locale.getDefault()
}
