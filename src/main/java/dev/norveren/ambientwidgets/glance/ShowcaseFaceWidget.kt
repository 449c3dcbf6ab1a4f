/*
 * Ties the face-widget base to the "showcase" collection at the LARGE tier.
 */
package dev.norveren.ambientwidgets.glance

import dev.norveren.ambientwidgets.catalog.WidgetTier

class ShowcaseFaceWidget : TierFaceWidget("showcase", WidgetTier.LARGE)
