package dev.norveren.ambientwidgets

import android.content.Context

object ContentWidgetManager {
    private const val preferencesName = "ambient_content_widget"
    private const val titleKey = "title"
    private const val headlineKey = "headline"
    private const val supportingTextKey = "supporting_text"
    private const val backgroundKey = "background"
    private const val foregroundKey = "foreground"
    private const val secondaryKey = "secondary"
    private const val actionUriKey = "action_uri"

    /** The stored configuration; null when no headline is stored, so the widget shows its placeholder. */
    fun load(context: Context): ContentWidgetConfiguration? {
        val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        val headline = preferences.getString(headlineKey, null) ?: return null
        val defaultTheme = ContentWidgetTheme()
        return ContentWidgetConfiguration(
            content = ContentWidgetContent(
                title = preferences.getString(titleKey, null) ?: "",
                headline = headline,
                supportingText = preferences.getString(supportingTextKey, null),
            ),
            theme = ContentWidgetTheme(
                backgroundColor = preferences.getInt(backgroundKey, defaultTheme.backgroundColor),
                foregroundColor = preferences.getInt(foregroundKey, defaultTheme.foregroundColor),
                secondaryColor = preferences.getInt(secondaryKey, defaultTheme.secondaryColor),
            ),
            actionUri = preferences.getString(actionUriKey, null),
        )
    }
}
