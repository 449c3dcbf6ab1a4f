/*
 * Describes one utility widget and how often, in seconds, it refreshes.
 */
package dev.norveren.ambientwidgets.catalog

data class UtilityWidgetDescriptor(
    val id: String,
    val name: String,
    val refreshIntervalSeconds: Long
)
