/*
 * Ties the utility-widget base to "extra-large-utility" at the EXTRA_LARGE tier.
 */
package dev.norveren.ambientwidgets.glance

import dev.norveren.ambientwidgets.catalog.WidgetTier

class ExtraLargeUtilityWidget : TierUtilityWidget(
    "extra-large-utility",
    WidgetTier.EXTRA_LARGE
)
