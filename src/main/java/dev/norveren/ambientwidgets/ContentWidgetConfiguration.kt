package dev.norveren.ambientwidgets

/** What the content widget shows; a null actionUri leaves the widget without a tap action. */
data class ContentWidgetConfiguration(
    val content: ContentWidgetContent,
    val theme: ContentWidgetTheme = ContentWidgetTheme(),
    val actionUri: String? = null,
)

data class ContentWidgetContent(
    val title: String,
    val headline: String,
    val supportingText: String? = null,
)

/** Defaults to the dark palette the information widgets use. */
data class ContentWidgetTheme(
    val backgroundColor: Int = 0xFF040912.toInt(),
    val foregroundColor: Int = 0xFFEAF2FB.toInt(),
    val secondaryColor: Int = 0xFF9FB2C9.toInt(),
)
