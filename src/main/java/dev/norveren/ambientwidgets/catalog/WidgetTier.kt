/*
 * Size tiers, each matched to exactly one collection in both catalogs.
 */
package dev.norveren.ambientwidgets.catalog

enum class WidgetTier {
    SMALL,
    MEDIUM,
    LARGE,
    EXTRA_LARGE
}
