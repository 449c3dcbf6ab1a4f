/*
 * A Glance widget that shows the stored content configuration as a column: title, bold headline
 * and optional supporting text. All colours come from the configuration's theme. When
 * ContentWidgetManager.load returns null, it shows placeholder text instead. A tap runs
 * ContentWidgetOpenAction, but only when the configuration has an actionUri.
 */
package dev.norveren.ambientwidgets

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

class ContentWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The body reads its configuration when it is composed, so stored content appears whenever
        // the widget is rendered again.
        provideContent {
            ContentWidgetBody()
        }
    }
}

@Composable
private fun ContentWidgetBody() {
    val context = LocalContext.current
    // The placeholder sets no theme or actionUri, so those come from the constructor defaults.
    val configuration = ContentWidgetManager.load(context) ?: ContentWidgetConfiguration(
        content = ContentWidgetContent(
            title = "Widget",
            headline = "Open the app to load content.",
            supportingText = "Widget content is not available yet.",
        ),
    )
    // Without an actionUri the modifier stays plain, so tapping does nothing. The callback itself
    // receives no parameters.
    val clickModifier = if (configuration.actionUri == null) {
        GlanceModifier
    } else {
        GlanceModifier.clickable(
            actionRunCallback<ContentWidgetOpenAction>(actionParametersOf()),
        )
    }

    Column(
        modifier = clickModifier
            .fillMaxSize()
            .background(ColorProvider(Color(configuration.theme.backgroundColor)))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = configuration.content.title,
            style = TextStyle(
                color = ColorProvider(Color(configuration.theme.secondaryColor)),
                fontSize = 13.sp,
            ),
        )
        Text(
            text = configuration.content.headline,
            style = TextStyle(
                color = ColorProvider(Color(configuration.theme.foregroundColor)),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        // When supportingText is null, the third line is left out entirely rather than drawn
        // empty.
        configuration.content.supportingText?.let { supportingText ->
            Text(
                text = supportingText,
                style = TextStyle(
                    color = ColorProvider(Color(configuration.theme.secondaryColor)),
                    fontSize = 14.sp,
                ),
            )
        }
    }
}
