/*
 * Ties the utility-widget base to the "compact-utility" collection at the SMALL tier.
 */
package dev.norveren.ambientwidgets.glance

import dev.norveren.ambientwidgets.catalog.WidgetTier

class CompactUtilityWidget : TierUtilityWidget("compact-utility", WidgetTier.SMALL)
