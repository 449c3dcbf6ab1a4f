/*
 * Starts widget refreshes after an editor change, either for one instance or for every installed
 * instance of a definition.
 */
package dev.norveren.ambientwidgets.configuration

import android.content.Context
import dev.norveren.ambientwidgets.state.WidgetDefinition
import dev.norveren.ambientwidgets.state.WidgetDefinitionRegistry
import dev.norveren.ambientwidgets.state.WidgetUpdateDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object WidgetEditorRefresh {
    fun refresh(context: Context, definition: WidgetDefinition, onlyId: Int?) {
        // A null onlyId means every installed instance of the definition is refreshed.
        val ids = onlyId?.let { intArrayOf(it) }
            ?: WidgetDefinitionRegistry.installedIds(context, definition)
        // Returns early so no coroutine starts when nothing is installed.
        if (ids.isEmpty()) return
        // Runs off the main thread in a new scope that nothing here cancels.
        CoroutineScope(Dispatchers.Default).launch {
            ids.forEach { id -> WidgetUpdateDispatcher.refresh(context, id) }
        }
    }
}
