/*
 * Seeds the stored clock configuration and then pushes fresh content to every Glance widget
 * variant. configureDefaults stores defaults through ClockWidgetManager only when nothing is
 * stored yet, syncs the refresh scheduler, and then runs refreshAll. refreshAll refreshes the
 * clock widgets, requests a redraw, and updates the eight widget classes in the background.
 */
package dev.norveren.ambientwidgets

import android.content.Context
import androidx.glance.appwidget.updateAll
import dev.norveren.ambientwidgets.glance.CompactFaceWidget
import dev.norveren.ambientwidgets.glance.CompactUtilityWidget
import dev.norveren.ambientwidgets.glance.ExtraLargeFaceWidget
import dev.norveren.ambientwidgets.glance.ExtraLargeUtilityWidget
import dev.norveren.ambientwidgets.glance.ShowcaseFaceWidget
import dev.norveren.ambientwidgets.glance.ShowcaseUtilityWidget
import dev.norveren.ambientwidgets.glance.StandardFaceWidget
import dev.norveren.ambientwidgets.glance.StandardUtilityWidget
import dev.norveren.ambientwidgets.glance.WidgetRedraw
import dev.norveren.ambientwidgets.glance.WidgetRefreshScheduler
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AmbientGlanceWidgets {
  @JvmStatic
  fun configureDefaults(
    context: Context,
    launchActivityClassName: String,
  ) {
    ClockWidgetManager.configureDefaults(
      context = context,
      launchActivityClassName = launchActivityClassName,
    )
    WidgetRefreshScheduler.sync(context)
    refreshAll(context)
  }

  @JvmStatic
  fun refreshAll(context: Context) {
    ClockWidgetManager.refresh(context)
    WidgetRedraw.request()
    // updateAll is a suspend call, so the updates run in a new coroutine on the Default dispatcher
    // and refreshAll returns before they finish; they run one after another in this order, so an
    // exception in one stops the rest.
    CoroutineScope(Dispatchers.Default).launch {
      CompactFaceWidget().updateAll(context)
      StandardFaceWidget().updateAll(context)
      ShowcaseFaceWidget().updateAll(context)
      ExtraLargeFaceWidget().updateAll(context)
      CompactUtilityWidget().updateAll(context)
      StandardUtilityWidget().updateAll(context)
      ShowcaseUtilityWidget().updateAll(context)
      ExtraLargeUtilityWidget().updateAll(context)
    }
  }
}
