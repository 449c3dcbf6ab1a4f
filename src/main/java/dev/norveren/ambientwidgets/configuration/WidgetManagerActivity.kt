/*
 * Shows every installed widget instance, grouped by definition in registry order, with an edit
 * button for each one and a button that opens the defaults list. The screen is rebuilt on every
 * resume, after the instance store has been cleaned, so it reflects widgets that were added or
 * removed while it was in the background. Each instance's number counts from 1 within its own
 * definition.
 */
package dev.norveren.ambientwidgets.configuration

import android.content.Intent
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import dev.norveren.ambientwidgets.R
import dev.norveren.ambientwidgets.state.WidgetDefinitionRegistry
import dev.norveren.ambientwidgets.state.WidgetInstanceStore

/** Lists installed widgets with buttons to edit each one and to open the defaults screen. */
class WidgetManagerActivity : AppCompatActivity() {
    override fun onResume() {
        super.onResume()
        // Runs before rebuild so the list is built after the store has been cleaned.
        WidgetInstanceStore.removeOrphans(this)
        rebuild()
    }

    private fun rebuild() {
        val scroll = ScrollView(this)
        val root = verticalLayout().apply {
            setPadding(dp(20), dp(20), dp(20), dp(20))
            setBackgroundColor(COLOR_BACKGROUND)
        }
        scroll.addView(root)
        root.addView(heading(getString(R.string.widget_manager_title)))
        root.addView(body(getString(R.string.widget_configuration_installed_copy)))
        root.addView(
            actionButton(getString(R.string.widget_configuration_defaults)) {
                startActivity(Intent(this, WidgetDefaultsActivity::class.java))
            },
        )

        // The index restarts for each definition, so two installed compact widgets appear as
        // "Small clock 1" and "Small clock 2".
        val entries = WidgetDefinitionRegistry.all.flatMap { definition ->
            WidgetDefinitionRegistry.installedIds(this, definition)
                .mapIndexed { index, appWidgetId -> Triple(definition, index + 1, appWidgetId) }
        }
        // When nothing is installed, the screen still shows the heading and the defaults button
        // above the empty message.
        if (entries.isEmpty()) {
            root.addView(body(getString(R.string.widget_configuration_empty)))
        }
        entries.forEach { (definition, displayNumber, appWidgetId) ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            row.addView(body("${definition.displayName()} $displayNumber"), weighted())
            row.addView(actionButton(getString(R.string.widget_configuration_edit)) {
                // Edits the specific placed widget by its app widget id, unlike the defaults
                // screen, which passes a definition id.
                startActivity(WidgetConfigurationActivity.forWidget(this, appWidgetId))
            })
            root.addView(row)
        }
        // Replaces the whole view tree each time, so rows from an earlier resume never pile up.
        setContentView(scroll)
    }
}
