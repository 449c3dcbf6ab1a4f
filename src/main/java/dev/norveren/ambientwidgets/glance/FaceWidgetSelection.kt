/*
 * Holds a face id plus optional palette and variant ids that default to null.
 */
package dev.norveren.ambientwidgets.glance

data class FaceWidgetSelection(
    val faceId: String,
    val paletteId: String? = null,
    val variantId: String? = null,
)
