/*
 * Binds the utility scaffold to the "standard-utility" collection at the MEDIUM tier.
 */
package dev.norveren.ambientwidgets.glance

import dev.norveren.ambientwidgets.catalog.WidgetTier

class StandardUtilityWidget : TierUtilityWidget(
    collectionId = "standard-utility",
    tier = WidgetTier.MEDIUM,
)
