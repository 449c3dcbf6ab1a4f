/*
 * Maps each widget size tier to the clock faces it may show, and turns a requested face id into
 * one that tier supports. collection and collectionFor return null when nothing matches.
 * resolveFaceID returns an id from the tier's list or throws.
 */
package dev.norveren.ambientwidgets.catalog

object WidgetCatalog {
    /**
     * There is no default field here: the first faceID of each collection is the fallback, so list
     * order matters.
     */
    val collections: List<WidgetCollection> = listOf(
        WidgetCollection(
            id = "compact",
            name = "Compact",
            tier = WidgetTier.SMALL,
            faceIDs = listOf("binary", "braun", "wordclock", "spoken", "moon-track")
        ),
        WidgetCollection(
            id = "standard",
            name = "Standard",
            tier = WidgetTier.MEDIUM,
            faceIDs = listOf("spoken", "cipher", "tide", "day-arc")
        ),
        WidgetCollection(
            id = "showcase",
            name = "Showcase",
            tier = WidgetTier.LARGE,
            faceIDs = listOf("wordclock", "binary", "cosmic", "mandaza", "ascii-globe", "concentric", "moon-track", "tide")
        ),
        WidgetCollection(
            id = "extra-large",
            name = "Extra Large",
            tier = WidgetTier.EXTRA_LARGE,
            faceIDs = listOf("binary", "cosmic", "mandaza", "ascii-globe", "concentric", "moon-track", "tide")
        )
    )

    fun collection(id: String): WidgetCollection? = collections.firstOrNull { it.id == id }

    fun collectionFor(tier: WidgetTier): WidgetCollection? = collections.firstOrNull { it.tier == tier }

    /**
     * A null or unlisted request falls back to the first face, so wordclock at MEDIUM gives
     * spoken. An empty faceIDs list would make first() throw NoSuchElementException.
     */
    fun resolveFaceID(requestedID: String?, tier: WidgetTier): String {
        val collection = collectionFor(tier)
            ?: error("Widget catalog is missing tier $tier")
        return if (requestedID != null && collection.faceIDs.contains(requestedID)) {
            requestedID
        } else {
            collection.faceIDs.first()
        }
    }
}
