package dev.norveren.ambientwidgets.glance

import androidx.compose.runtime.mutableIntStateOf

/**
 * The face and information widgets read their stores, not Glance state, so Glance's update() on a
 * session that is still open would compose nothing new. Every redraw path calls [request] first; the
 * widgets' content is keyed on [generation], so an open session composes again from the stores.
 */
object WidgetRedraw {
    val generation = mutableIntStateOf(0)

    fun request() {
        generation.intValue++
    }
}
