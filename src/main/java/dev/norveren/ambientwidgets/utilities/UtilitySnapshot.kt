/*
 * Immutable data class pairing a UtilityStatus with display strings; supporting lines default to
 * an empty list.
 */
package dev.norveren.ambientwidgets.utilities

data class UtilitySnapshot(
    val status: UtilityStatus,
    val title: String,
    val headline: String,
    val detail: String,
    val supporting: List<String> = emptyList(),
)
