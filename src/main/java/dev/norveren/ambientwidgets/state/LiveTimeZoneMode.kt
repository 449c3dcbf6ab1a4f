/*
 * Whether live clocks follow the system zone or a selected zone.
 */
package dev.norveren.ambientwidgets.state

enum class LiveTimeZoneMode {
    SYSTEM,
    SELECTED
}
