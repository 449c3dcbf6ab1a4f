/*
 * Renders a utility snapshot as a Glance widget column on a fixed dark background: title,
 * headline, detail, then supporting lines. The widget tier sets the padding, the headline size and
 * line limit, and how many supporting lines appear.
 */
package dev.norveren.ambientwidgets.utilities

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import dev.norveren.ambientwidgets.catalog.WidgetTier

@Composable
fun UtilityGlanceContent(utilityId: String, tier: WidgetTier, snapshot: UtilitySnapshot, modifier: GlanceModifier = GlanceModifier) {
    val pad = if (tier == WidgetTier.SMALL) 12.dp else 16.dp
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ColorProvider(bg))
            .padding(pad),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            snapshot.title,
            style = TextStyle(color = ColorProvider(accent), fontSize = 12.sp, fontWeight = FontWeight.Medium),
        )
        Spacer(GlanceModifier.height(4.dp))
        // The headline gets 26sp and two lines on SMALL, and 30sp and three lines otherwise;
        // longer text is cut at the line limit.
        Text(
            snapshot.headline,
            style = TextStyle(
                color = ColorProvider(text),
                fontSize = if (tier == WidgetTier.SMALL) 26.sp else 30.sp,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = if (tier == WidgetTier.SMALL) 2 else 3,
        )
        Spacer(GlanceModifier.height(4.dp))
        Text(snapshot.detail, style = TextStyle(color = ColorProvider(secondary), fontSize = 14.sp), maxLines = 2)
        if (tier != WidgetTier.SMALL) {
            // SMALL shows no supporting lines. Other tiers show at most two, or three from LARGE
            // up, which relies on WidgetTier's ordering. Further lines in the snapshot are not
            // shown.
            snapshot.supporting.take(if (tier >= WidgetTier.LARGE) 3 else 2).forEach { line ->
                Spacer(GlanceModifier.height(2.dp))
                Text(line, style = TextStyle(color = ColorProvider(secondary), fontSize = 13.sp), maxLines = 1)
            }
        }
    }
}

/**
 * File-private palette given as ARGB values with full alpha, read by the composable above.
 */
private val bg = Color(0xFF040912)
private val accent = Color(0xFF5CD9FF)
private val text = Color(0xFFEAF2FB)
private val secondary = Color(0xFF9FB2C9)
