/*
 * Binds the face scaffold to the "standard" collection at the MEDIUM tier.
 */
package dev.norveren.ambientwidgets.glance

import dev.norveren.ambientwidgets.catalog.WidgetTier

class StandardFaceWidget : TierFaceWidget(
    collectionId = "standard",
    tier = WidgetTier.MEDIUM,
)
