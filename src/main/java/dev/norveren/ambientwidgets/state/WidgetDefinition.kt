/*
 * Describes one widget type: its id, kind, receiver class, and the tier and collection id that
 * clock and information kinds need.
 */
package dev.norveren.ambientwidgets.state

import dev.norveren.ambientwidgets.catalog.WidgetTier

data class WidgetDefinition(
    val id: String,
    val kind: WidgetKind,
    val receiverClass: Class<*>,
    val tier: WidgetTier? = null,
    val collectionId: String? = null
) {
    /**
     * Each kind enables at most one control set: face, information content or live clock controls.
     */
    val supportsFace: Boolean get() = kind == WidgetKind.CLOCK
    val supportsInformation: Boolean get() = kind == WidgetKind.INFORMATION
    val supportsLiveClockControls: Boolean get() = kind == WidgetKind.DIGITAL || kind == WidgetKind.ANALOG
}
