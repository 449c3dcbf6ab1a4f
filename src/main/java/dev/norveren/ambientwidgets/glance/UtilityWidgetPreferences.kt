/*
 * Keeps one utility choice per collection in a private SharedPreferences file. Both reads and
 * writes pass the id through resolveUtilityID with the collection's tier.
 */
package dev.norveren.ambientwidgets.glance

import android.content.Context
import dev.norveren.ambientwidgets.catalog.UtilityWidgetCatalog
import dev.norveren.ambientwidgets.catalog.WidgetTier

object UtilityWidgetPreferences {
    private const val prefsName = "ambient_utility_widgets"

    fun loadUtilityId(context: Context, collectionId: String): String {
        // An unknown collection falls back to the SMALL-tier collection. The !! throws if that is
        // missing too.
        val collection = UtilityWidgetCatalog.collection(collectionId)
            ?: UtilityWidgetCatalog.collectionFor(WidgetTier.SMALL)!!
        val stored = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString(key(collectionId), null)
        return UtilityWidgetCatalog.resolveUtilityID(stored, collection.tier)
    }

    fun saveUtilityId(context: Context, collectionId: String, utilityId: String) {
        // For an unknown collection, nothing is written.
        val collection = UtilityWidgetCatalog.collection(collectionId) ?: return
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(key(collectionId), UtilityWidgetCatalog.resolveUtilityID(utilityId, collection.tier))
            .apply()
    }

    /**
     * For "standard-utility", the key becomes "utility_standard-utility".
     */
    private fun key(collectionId: String) = "utility_$collectionId"
}
