package dev.norveren.ambientwidgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Plays the launcher and Android's process start for widget tests. */
object TestWidgets {
    /** Places a widget the way a launcher does: the provider is installed and the id bound to it. */
    fun place(context: Context, receiver: Class<*>, appWidgetId: Int) {
        val provider = ComponentName(context, receiver)
        val shadow = shadowOf(AppWidgetManager.getInstance(context))
        shadow.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        shadow.bindAppWidgetId(appWidgetId, provider)
    }

    /**
     * Starts the manifest's androidx.startup provider as Android does at process start, so
     * WorkManager (Glance's update path) is initialised. Robolectric leaves processName null once
     * the manifest has application meta-data; a device sets it to the package name. Each test gets a
     * new application in the same JVM, so the instances an earlier test's start left behind go first,
     * Glance's store of its receivers too (else updateAll finds only the receivers an earlier test's
     * host update recorded).
     */
    fun startWorkManager(context: Context) {
        for ((type, field) in listOf(AppInitializer::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
            GlanceAppWidgetManager::class.java to "dataStoreSingleton"))
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        val glanceStore = GlanceAppWidgetManager::class.java.getDeclaredField("appManagerDataStore\$delegate")
            .apply { isAccessible = true }.get(null)
        glanceStore.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(glanceStore, null)
        if (context.applicationInfo.processName == null) context.applicationInfo.processName = context.packageName
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
    }

    /** Advances the main looper until the widget's view satisfies [done] or 30 s pass; returns the view. */
    fun awaitView(context: Context, appWidgetId: Int, done: (View) -> Boolean): View? {
        val shadow = shadowOf(AppWidgetManager.getInstance(context))
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadow.getViewFor(appWidgetId)?.takeIf(done)?.let { return it }
            Thread.sleep(20)
        }
        return shadow.getViewFor(appWidgetId)
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
