/*
 * Pairs a possibly missing observation record with its resolved freshness.
 */
package dev.norveren.ambientwidgets.utilities

data class ResolvedInstrumentObservation(
    val record: InstrumentObservation?,
    val freshness: InstrumentFreshness,
)
