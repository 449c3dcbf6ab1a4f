/*
 * The three availability states an instrument observation can report.
 */
package dev.norveren.ambientwidgets.utilities

enum class InstrumentAvailability {
    AVAILABLE,
    UNAVAILABLE,
    DENIED,
}
