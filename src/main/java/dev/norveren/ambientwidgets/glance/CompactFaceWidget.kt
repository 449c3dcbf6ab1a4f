/*
 * Ties the face-widget base to the "compact" collection at the SMALL tier.
 */
package dev.norveren.ambientwidgets.glance

import dev.norveren.ambientwidgets.catalog.WidgetTier

class CompactFaceWidget : TierFaceWidget("compact", WidgetTier.SMALL)
