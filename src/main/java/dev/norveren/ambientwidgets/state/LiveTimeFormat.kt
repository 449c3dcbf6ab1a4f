/*
 * Hour-format choice for live clock widgets.
 */
package dev.norveren.ambientwidgets.state

enum class LiveTimeFormat {
    SYSTEM,
    TWELVE_HOUR,
    TWENTY_FOUR_HOUR
}
