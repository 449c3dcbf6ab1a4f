/*
 * Nullable time pattern and zone id; null keeps the clock's own setting.
 */
package dev.norveren.ambientwidgets

data class LiveClockOverrides(
    val timePattern: String?,
    val timeZoneId: String?,
)
