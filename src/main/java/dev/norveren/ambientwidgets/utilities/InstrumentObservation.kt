package dev.norveren.ambientwidgets.utilities

/** A bounded read model; callers must never pass coordinates here. */
data class InstrumentObservation(
    val id: String,
    val availability: InstrumentAvailability,
    val headline: String,
    val detail: String,
    val supporting: List<String>,
    val provider: String,
    val attribution: String,
    val locationLabel: String,
    val observedAtMillis: Long,
    val maximumAgeMillis: Long,
    val station: String = "",
    val datum: String = "",
    val prediction: Boolean = false,
    val disclaimer: String = "",
)
