/*
 * Shared helpers for the configuration screens: builders for styled text views and buttons,
 * layout-parameter shortcuts, the names shown for widget definitions and utilities, and the screen
 * colors. Every size goes through dp, so padding and touch targets scale with screen density.
 * Names use a fixed label for each known definition id and otherwise fall back to a title-cased
 * form of the id.
 */
package dev.norveren.ambientwidgets.configuration

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import dev.norveren.ambientwidgets.catalog.UtilityWidgetCatalog
import dev.norveren.ambientwidgets.state.WidgetDefinition
import java.util.Locale

internal fun Context.verticalLayout() = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
}

/**
 * Marked as an accessibility heading so screen readers can jump between headings.
 */
internal fun Context.heading(text: String) = TextView(this).apply {
    this.text = text
    textSize = 30f
    setTypeface(typeface, Typeface.BOLD)
    setTextColor(COLOR_TEXT)
    setPadding(0, dp(12), 0, dp(8))
    ViewCompat.setAccessibilityHeading(this, true)
}

internal fun Context.sectionLabel(text: String) = TextView(this).apply {
    this.text = text
    textSize = 20f
    setTypeface(typeface, Typeface.BOLD)
    setTextColor(COLOR_ACCENT)
    setPadding(0, dp(20), 0, dp(4))
    ViewCompat.setAccessibilityHeading(this, true)
}

internal fun Context.body(text: String) = TextView(this).apply {
    this.text = text
    textSize = 16f
    setTextColor(COLOR_TEXT)
    setPadding(0, dp(6), dp(8), dp(10))
}

/**
 * The 48dp minimum height gives a usable touch target, and turning off all-caps shows the label
 * exactly as passed.
 */
internal fun Context.actionButton(text: String, action: () -> Unit) =
    Button(this).apply {
        this.text = text
        minHeight = dp(48)
        isAllCaps = false
        setOnClickListener { action() }
    }

/**
 * Multiplies by the screen density and truncates toward zero; for example, 20 at density 2.625
 * gives 52.5, which becomes 52 pixels.
 */
internal fun Context.dp(value: Int): Int =
    (value * resources.displayMetrics.density).toInt()

/**
 * Zero width with weight 1 makes the view take whatever width is left after its unweighted
 * siblings, such as the edit button in a row.
 */
internal fun weighted() = LinearLayout.LayoutParams(
    0,
    ViewGroup.LayoutParams.WRAP_CONTENT,
    1f,
)

internal fun match() = FrameLayout.LayoutParams(
    FrameLayout.LayoutParams.MATCH_PARENT,
    FrameLayout.LayoutParams.MATCH_PARENT,
)

/**
 * Known ids get fixed labels, and any other id is title-cased by friendlyName.
 */
internal fun WidgetDefinition.displayName(): String = when (id) {
    "standard" -> "Medium clock"
    "standard-utility" -> "Medium information"
    "digital" -> "Digital live clock"
    "extra-large" -> "Extra large clock"
    "extra-large-utility" -> "Extra large information"
    "showcase" -> "Large clock"
    "showcase-utility" -> "Large information"
    "compact" -> "Small clock"
    "compact-utility" -> "Small information"
    "analog" -> "Analog live clock"
    else -> friendlyName(id)
}

/**
 * Splits on hyphens and underscores and uppercases the first letter of each piece using the
 * default locale, so "world_time-zone" becomes "World Time Zone"; repeated separators leave empty
 * pieces and so extra spaces.
 */
internal fun friendlyName(id: String): String = id
    .split('-', '_')
    .joinToString(" ") { word ->
        word.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
        }
    }

/**
 * Uses the catalog's name when a descriptor exists for the id, and otherwise the title-cased id.
 */
internal fun utilityName(id: String): String =
    UtilityWidgetCatalog.descriptor(id)?.name ?: friendlyName(id)

// Reads an enum constant stored by name, using the fallback when the extra is missing or unknown.
private inline fun <reified T : Enum<T>> Bundle.enumValue(
    key: String,
    fallback: T,
): T =
    getString(key)
        ?.let { name -> runCatching { enumValueOf<T>(name) }.getOrNull() }
        ?: fallback

/**
 * The literals are Longs because they exceed Int.MAX_VALUE, and toInt keeps the same ARGB bits.
 */
internal const val COLOR_BACKGROUND = 0xFF040912.toInt()
private const val COLOR_TEXT = 0xFFEAF2FB.toInt()
private const val COLOR_ACCENT = 0xFF5CD9FF.toInt()
internal const val COLOR_ERROR = 0xFFFFB4AB.toInt()
