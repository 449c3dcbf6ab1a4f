/*
 * Freshness outcomes of resolve; only AVAILABLE records split into FRESH or STALE.
 */
package dev.norveren.ambientwidgets.utilities

enum class InstrumentFreshness {
    FRESH,
    STALE,
    UNAVAILABLE,
    DENIED,
}
