/*
 * Picks the widget refresh interval: one minute normally, five minutes whenever power saver,
 * device idle or serious thermal pressure holds.
 */
package dev.norveren.ambientwidgets.glance

internal object WidgetCadencePolicy {
    const val normalIntervalMs = 60_000L
    const val degradedIntervalMs = 5 * 60_000L

    fun intervalMs(
        powerSaver: Boolean,
        deviceIdle: Boolean,
        seriousThermalPressure: Boolean
    ): Long = if (powerSaver || deviceIdle || seriousThermalPressure) {
        degradedIntervalMs
    } else {
        normalIntervalMs
    }
}
