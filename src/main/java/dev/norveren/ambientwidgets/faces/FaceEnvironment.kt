package dev.norveren.ambientwidgets.faces

/**
 * How a face is drawn: the clock (UTC, 12/24-hour, zone and locale, read by FaceTime), motion,
 * colours, and whether it is a configuration preview. Null zone or locale means the device's.
 */
data class FaceEnvironment @JvmOverloads constructor(
    val useUTC: Boolean = false,
    val use24HourTime: Boolean = true,
    val timeZoneId: String? = null,
    val localeTag: String? = null,
    val reducedMotion: Boolean = false,
    val palette: FacePalette = FacePalette.phosphor,
    val preview: Boolean = false,
)
