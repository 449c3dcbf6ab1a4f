/*
 * Keeps face, palette and variant choices per collection id in one private SharedPreferences file,
 * under keys prefixed face_, palette_ and variant_. Loading resolves the stored face against the
 * collection's tier and falls back to the SMALL-tier collection when the id is unknown. Saving
 * resolves the face the same way but silently does nothing for an unknown collection id.
 */
package dev.norveren.ambientwidgets.glance

import android.content.Context

import dev.norveren.ambientwidgets.catalog.WidgetCatalog
import dev.norveren.ambientwidgets.catalog.WidgetTier

object FaceWidgetPreferences {
    private const val prefsName = "ambient_face_widgets"

    fun load(context: Context, collectionId: String): FaceWidgetSelection {
        // The non-null assertion throws if the catalog has no SMALL-tier collection.
        val collection = WidgetCatalog.collection(collectionId)
            ?: WidgetCatalog.collectionFor(WidgetTier.SMALL)!!
        val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val rawFaceId = preferences.getString(faceKey(collectionId), null)
        val faceId = WidgetCatalog.resolveFaceID(rawFaceId, collection.tier)
        return FaceWidgetSelection(
            faceId = faceId,
            paletteId = preferences.getString(paletteKey(collectionId), null),
            variantId = preferences.getString(variantKey(collectionId), null),
        )
    }

    fun save(context: Context, collectionId: String, selection: FaceWidgetSelection) {
        val collection = WidgetCatalog.collection(collectionId) ?: return
        val faceId = WidgetCatalog.resolveFaceID(selection.faceId, collection.tier)
        // The write happens asynchronously through apply. A null palette or variant id passed to
        // putString removes that key instead of storing a value.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(faceKey(collectionId), faceId)
            .putString(paletteKey(collectionId), selection.paletteId)
            .putString(variantKey(collectionId), selection.variantId)
            .apply()
    }

    private fun faceKey(collectionId: String): String {
        return "face_$collectionId"
    }

    private fun paletteKey(collectionId: String): String {
        return "palette_$collectionId"
    }

    private fun variantKey(collectionId: String): String {
        return "variant_$collectionId"
    }
}
