/*
 * Draws a clock face widget as a single bitmap that fills the widget. FaceWidgetBody takes the
 * face and theme from the per-instance store when both a widget id and a registry definition
 * exist. Otherwise it uses the collection-wide preferences. It then resolves the face for the tier
 * and renders it at the current Glance size for the present time. The bitmap sits inside a box
 * that is clickable only when a launch action is available.
 */
package dev.norveren.ambientwidgets.glance

import android.content.Context
import android.util.TypedValue

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.unit.ColorProvider

import dev.norveren.ambientwidgets.catalog.WidgetCatalog
import dev.norveren.ambientwidgets.catalog.WidgetTier
import dev.norveren.ambientwidgets.faces.FaceBitmap
import dev.norveren.ambientwidgets.faces.FaceEnvironment
import dev.norveren.ambientwidgets.faces.FacePalette
import dev.norveren.ambientwidgets.state.WidgetDefinitionRegistry
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection
import dev.norveren.ambientwidgets.state.WidgetInstanceStore

import java.util.Date

@Composable
internal fun FaceWidgetBody(
    collectionId: String,
    tier: WidgetTier,
    appWidgetId: Int?,
) {
    val context = LocalContext.current
    val size = LocalSize.current
    val seedDefinition = WidgetDefinitionRegistry.byId(collectionId)
    // Seeding a per-instance record needs both an id and a definition. The cast assumes the store
    // returns a clock selection and throws a ClassCastException otherwise.
    val clockSelection = if (appWidgetId != null && seedDefinition != null) {
        WidgetInstanceStore.loadOrSeed(context, appWidgetId, seedDefinition) as WidgetInstanceSelection.Clock
    } else {
        // No bound instance: fall back to the per-collection preferences.
        val state = FaceWidgetPreferences.load(context, collectionId)
        // When no palette was saved, the theme falls back to the default palette for the stored
        // face.
        WidgetInstanceSelection.Clock(
            faceId = state.faceId,
            themeId = state.paletteId ?: FacePalette.defaultFor(state.faceId).id,
        )
    }
    // The selected face is resolved against this tier. The palette then falls back to the resolved
    // face's default when the theme id matches no palette.
    val faceID = WidgetCatalog.resolveFaceID(clockSelection.faceId, tier)
    val palette = FacePalette.byId(clockSelection.themeId) ?: FacePalette.defaultFor(faceID)
    val environment = FaceEnvironment(palette = palette)
    // Dp sizes become whole pixels clamped to at least 1, so a size that truncates to 0 still
    // requests a 1x1 render.
    val image = FaceBitmap.render(
        faceId = faceID,
        widthPixels = size.width.toPx(context).coerceAtLeast(1),
        heightPixels = size.height.toPx(context).coerceAtLeast(1),
        date = Date(),
        environment = environment,
    )
    val action = WidgetLaunch.openAppAction(context, appWidgetId, faceID)
    // Click handling is attached only when a launch action exists. The palette background shows
    // wherever the image does not cover the box.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .let { base -> if (action != null) base.clickable(action) else base }
            .background(ColorProvider(Color(palette.background))),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            provider = ImageProvider(image),
            contentDescription = "Ambient Time $faceID clock",
            modifier = GlanceModifier.fillMaxSize(),
        )
    }
}

/**
 * Converts dp to pixels with the display density, truncating toward zero. For example, 100dp at
 * density 2.75 gives 275, and 10.5dp at density 1 gives 10.
 */
private fun Dp.toPx(context: Context): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value,
        context.resources.displayMetrics,
    ).toInt()
}
