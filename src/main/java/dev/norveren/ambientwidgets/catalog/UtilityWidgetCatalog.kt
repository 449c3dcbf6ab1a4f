/*
 * Holds the fixed set of utility widgets and, for each size tier, the utilities a widget of that
 * size may show. The lookup functions scan their lists in order and return null when nothing
 * matches. resolveUtilityID turns a missing or unsupported request into an id that the tier's
 * collection lists, using the tier's default as the fallback.
 */
package dev.norveren.ambientwidgets.catalog

object UtilityWidgetCatalog {
    /**
     * Refresh intervals are in seconds: 3600 for the hourly entries, 900 for golden-hour, 1800 for
     * tide and 10800 for the seven-day forecast.
     */
    val descriptors: List<UtilityWidgetDescriptor> = listOf(
        UtilityWidgetDescriptor(id = "temperature", name = "Temperature", refreshIntervalSeconds = 60L * 60L),
        UtilityWidgetDescriptor(id = "rain", name = "Rain", refreshIntervalSeconds = 60L * 60L),
        UtilityWidgetDescriptor(id = "moon-phase", name = "Moon Phase", refreshIntervalSeconds = 60L * 60L),
        UtilityWidgetDescriptor(id = "golden-hour", name = "Golden Hour", refreshIntervalSeconds = 15L * 60L),
        UtilityWidgetDescriptor(id = "tide", name = "Tide", refreshIntervalSeconds = 30L * 60L),
        UtilityWidgetDescriptor(id = "world-moments", name = "World Moments", refreshIntervalSeconds = 60L * 60L),
        UtilityWidgetDescriptor(id = "seven-day-forecast", name = "Seven Day Forecast", refreshIntervalSeconds = 3L * 60L * 60L)
    )

    /**
     * Each of the four tiers has exactly one collection, and each defaultUtilityID appears in its
     * own utilityIDs. collectionFor returns the first match, so a second collection for the same
     * tier would never be found.
     */
    val collections: List<UtilityWidgetCollection> = listOf(
        UtilityWidgetCollection(
            id = "compact-utility",
            name = "Compact Utility",
            tier = WidgetTier.SMALL,
            utilityIDs = listOf("temperature", "rain", "moon-phase", "golden-hour", "tide"),
            defaultUtilityID = "temperature"
        ),
        UtilityWidgetCollection(
            id = "standard-utility",
            name = "Standard Utility",
            tier = WidgetTier.MEDIUM,
            utilityIDs = listOf("tide", "rain", "temperature", "golden-hour", "moon-phase", "world-moments"),
            defaultUtilityID = "tide"
        ),
        UtilityWidgetCollection(
            id = "showcase-utility",
            name = "Showcase Utility",
            tier = WidgetTier.LARGE,
            utilityIDs = listOf("seven-day-forecast", "tide", "golden-hour", "moon-phase", "world-moments"),
            defaultUtilityID = "seven-day-forecast"
        ),
        UtilityWidgetCollection(
            id = "extra-large-utility",
            name = "Extra Large Utility",
            tier = WidgetTier.EXTRA_LARGE,
            utilityIDs = listOf("seven-day-forecast", "tide", "golden-hour", "moon-phase", "world-moments"),
            defaultUtilityID = "seven-day-forecast"
        )
    )

    fun descriptor(id: String): UtilityWidgetDescriptor? = descriptors.firstOrNull { it.id == id }

    fun collection(id: String): UtilityWidgetCollection? = collections.firstOrNull { it.id == id }

    fun collectionFor(tier: WidgetTier): UtilityWidgetCollection? = collections.firstOrNull { it.tier == tier }

    /**
     * Throws IllegalStateException only when no collection has the tier. The request is checked
     * against the tier's list, not against descriptors. For example, asking for seven-day-forecast
     * at SMALL yields temperature, and a null request also yields the default.
     */
    fun resolveUtilityID(requestedID: String?, tier: WidgetTier): String {
        val collection = collectionFor(tier)
            ?: error("Utility widget catalog is missing tier $tier")
        return if (requestedID != null && collection.utilityIDs.contains(requestedID)) {
            requestedID
        } else {
            collection.defaultUtilityID
        }
    }
}
