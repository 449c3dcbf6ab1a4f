/*
 * Lists the face ids that a widget of one tier may show.
 */
package dev.norveren.ambientwidgets.catalog

data class WidgetCollection(
    val id: String,
    val name: String,
    val tier: WidgetTier,
    val faceIDs: List<String>
)
