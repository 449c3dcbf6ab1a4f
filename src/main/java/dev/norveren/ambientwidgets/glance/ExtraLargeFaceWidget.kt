/*
 * Ties the face-widget base to the "extra-large" collection at the EXTRA_LARGE tier.
 */
package dev.norveren.ambientwidgets.glance

import dev.norveren.ambientwidgets.catalog.WidgetTier

class ExtraLargeFaceWidget : TierFaceWidget("extra-large", WidgetTier.EXTRA_LARGE)
