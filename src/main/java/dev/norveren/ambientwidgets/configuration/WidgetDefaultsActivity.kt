/*
 * Builds a scrollable list with one row per registered widget definition, each row showing its
 * display name next to an edit button. Pressing a button opens the configuration editor in
 * defaults mode for that definition's id, not for a placed widget instance. The list is built once
 * in onCreate.
 */
package dev.norveren.ambientwidgets.configuration

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import dev.norveren.ambientwidgets.R
import dev.norveren.ambientwidgets.state.WidgetDefinitionRegistry

/** Lists every widget type with a button that opens the editor for its defaults. */
class WidgetDefaultsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this)
        val root = verticalLayout().apply {
            setPadding(dp(20), dp(20), dp(20), dp(20))
            setBackgroundColor(COLOR_BACKGROUND)
        }
        // A ScrollView holds only one child, so every row is added to root instead.
        scroll.addView(root)
        root.addView(heading(getString(R.string.widget_defaults_title)))
        root.addView(body(getString(R.string.widget_configuration_starting_copy)))

        // Rows follow the registry's order, whether or not any widget of that type is installed.
        WidgetDefinitionRegistry.all.forEach { definition ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            row.addView(body(definition.displayName()), weighted())
            row.addView(actionButton(getString(R.string.widget_configuration_edit)) {
                // Passing only the definition id makes the editor change the defaults for that
                // type.
                startActivity(WidgetConfigurationActivity.forDefaults(this, definition.id))
            })
            root.addView(row)
        }
        setContentView(scroll)
    }
}
