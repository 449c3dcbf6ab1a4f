/*
 * Ties the utility-widget base to "showcase-utility" at the LARGE tier.
 */
package dev.norveren.ambientwidgets.glance

import dev.norveren.ambientwidgets.catalog.WidgetTier

class ShowcaseUtilityWidget : TierUtilityWidget("showcase-utility", WidgetTier.LARGE)
