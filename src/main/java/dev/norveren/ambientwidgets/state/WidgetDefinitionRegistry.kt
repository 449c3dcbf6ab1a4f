/*
 * Keeps a fixed table of widget definitions, each tying an id and a kind to a receiver class, and
 * looks definitions up by id, by provider component or by a placed app widget id. A lookup by
 * widget id asks AppWidgetManager for that widget's provider, drops providers from other packages,
 * then matches the receiver class name. The installed-id helpers go the other way, asking
 * AppWidgetManager which widget ids are placed for each receiver.
 */
package dev.norveren.ambientwidgets.state

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

import dev.norveren.ambientwidgets.AnalogClockWidgetReceiver
import dev.norveren.ambientwidgets.DigitalClockWidgetReceiver
import dev.norveren.ambientwidgets.catalog.WidgetTier
import dev.norveren.ambientwidgets.glance.CompactFaceWidgetReceiver
import dev.norveren.ambientwidgets.glance.CompactUtilityWidgetReceiver
import dev.norveren.ambientwidgets.glance.ExtraLargeFaceWidgetReceiver
import dev.norveren.ambientwidgets.glance.ExtraLargeUtilityWidgetReceiver
import dev.norveren.ambientwidgets.glance.ShowcaseFaceWidgetReceiver
import dev.norveren.ambientwidgets.glance.ShowcaseUtilityWidgetReceiver
import dev.norveren.ambientwidgets.glance.StandardFaceWidgetReceiver
import dev.norveren.ambientwidgets.glance.StandardUtilityWidgetReceiver

object WidgetDefinitionRegistry {
    /**
     * Ten entries with distinct ids and receivers, so each firstOrNull lookup has at most one
     * match; the two plain clocks give no tier, while the others also pass a tier and a second
     * string equal to their id.
     */
    val all: List<WidgetDefinition> = listOf(
        WidgetDefinition(
            "digital",
            WidgetKind.DIGITAL,
            DigitalClockWidgetReceiver::class.java,
        ),
        WidgetDefinition(
            "analog",
            WidgetKind.ANALOG,
            AnalogClockWidgetReceiver::class.java,
        ),
        WidgetDefinition(
            "compact",
            WidgetKind.CLOCK,
            CompactFaceWidgetReceiver::class.java,
            WidgetTier.SMALL,
            "compact",
        ),
        WidgetDefinition(
            "standard",
            WidgetKind.CLOCK,
            StandardFaceWidgetReceiver::class.java,
            WidgetTier.MEDIUM,
            "standard",
        ),
        WidgetDefinition(
            "showcase",
            WidgetKind.CLOCK,
            ShowcaseFaceWidgetReceiver::class.java,
            WidgetTier.LARGE,
            "showcase",
        ),
        WidgetDefinition(
            "extra-large",
            WidgetKind.CLOCK,
            ExtraLargeFaceWidgetReceiver::class.java,
            WidgetTier.EXTRA_LARGE,
            "extra-large",
        ),
        WidgetDefinition(
            "compact-utility",
            WidgetKind.INFORMATION,
            CompactUtilityWidgetReceiver::class.java,
            WidgetTier.SMALL,
            "compact-utility",
        ),
        WidgetDefinition(
            "standard-utility",
            WidgetKind.INFORMATION,
            StandardUtilityWidgetReceiver::class.java,
            WidgetTier.MEDIUM,
            "standard-utility",
        ),
        WidgetDefinition(
            "showcase-utility",
            WidgetKind.INFORMATION,
            ShowcaseUtilityWidgetReceiver::class.java,
            WidgetTier.LARGE,
            "showcase-utility",
        ),
        WidgetDefinition(
            "extra-large-utility",
            WidgetKind.INFORMATION,
            ExtraLargeUtilityWidgetReceiver::class.java,
            WidgetTier.EXTRA_LARGE,
            "extra-large-utility",
        ),
    )

    /**
     * Every id here is a non-null literal, so a null or unknown id returns null.
     */
    fun byId(id: String?): WidgetDefinition? = all.firstOrNull { it.id == id }

    /**
     * Compares only the fully qualified class name; a null provider yields null because no
     * receiver name is null.
     */
    fun byProvider(provider: ComponentName?): WidgetDefinition? =
        all.firstOrNull { it.receiverClass.name == provider?.className }

    /**
     * Returns null for the invalid id, for an id with no provider info, or for a provider in
     * another package.
     */
    fun forWidgetId(context: Context, appWidgetId: Int): WidgetDefinition? {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return null
        val provider = AppWidgetManager.getInstance(context)
            .getAppWidgetInfo(appWidgetId)
            ?.provider
            ?: return null
        // Needed because byProvider ignores the package and would match a same-named class from
        // another app.
        if (provider.packageName != context.packageName) return null
        return byProvider(provider)
    }

    /**
     * Returns an empty array when no widget of this receiver is placed.
     */
    fun installedIds(context: Context, definition: WidgetDefinition): IntArray =
        AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, definition.receiverClass))

    /**
     * Joins the ids of every receiver; the set drops any id that appears twice.
     */
    fun allInstalledIds(context: Context): Set<Int> =
        all.flatMap { installedIds(context, it).toList() }.toSet()
}
