/*
 * Groups the utility ids available at one tier, with a fallback default.
 */
package dev.norveren.ambientwidgets.catalog

data class UtilityWidgetCollection(
    val id: String,
    val name: String,
    val tier: WidgetTier,
    val utilityIDs: List<String>,
    val defaultUtilityID: String
)
