/*
 * Pushes fresh RemoteViews to every placed digital and analog clock widget. For each widget it
 * loads the stored live-clock selection, seeding one if none exists, and converts it to a style
 * and a theme. The style then becomes nullable pattern and zone overrides for the text clocks.
 * refreshAll looks up the ids for each receiver and hands them to updateDigital and updateAnalog.
 * Both follow the same steps for each widget: load, style, theme, overrides, build views, attach a
 * tap that opens configuration, push. The analog face also gets its zone and tints, but only on
 * Android 12 and later.
 */
package dev.norveren.ambientwidgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.view.View
import android.widget.RemoteViews

import dev.norveren.ambientwidgets.configuration.WidgetConfigurationActivity
import dev.norveren.ambientwidgets.state.WidgetDefinitionRegistry
import dev.norveren.ambientwidgets.state.WidgetInstanceSelection
import dev.norveren.ambientwidgets.state.WidgetInstanceStore
import dev.norveren.ambientwidgets.state.WidgetThemes

object ClockWidgetUpdater {
    /**
     * Each receiver is queried separately. If none of its widgets are placed, the id array is
     * empty and forEach does nothing.
     */
    fun refreshAll(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val digitalWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, DigitalClockWidgetReceiver::class.java),
        )
        updateDigital(context, appWidgetManager, digitalWidgetIds)
        val analogWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, AnalogClockWidgetReceiver::class.java),
        )
        updateAnalog(context, appWidgetManager, analogWidgetIds)
    }

    fun updateDigital(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        // requireNotNull throws IllegalStateException if the registry has no "digital" definition,
        // so no widget is updated at all.
        val definition = requireNotNull(WidgetDefinitionRegistry.byId("digital"))
        // The cast assumes loadOrSeed returns the LiveClock variant for this definition. Any other
        // variant throws ClassCastException and stops the remaining ids.
        ids.forEach { appWidgetId ->
            val configuration = WidgetInstanceStore.loadOrSeed(
                context = context,
                appWidgetId = appWidgetId,
                definition = definition,
            ) as WidgetInstanceSelection.LiveClock
            val style = configuration.toClockWidgetStyle()
            val theme = WidgetThemes.clockTheme(configuration.themeId)
            // A null field in the overrides leaves that setting as the layout or device default.
            val overrides = liveClockOverrides(style)
            val views = RemoteViews(context.packageName, R.layout.widget_digital_clock).apply {
                // RemoteViews calls setBackgroundColor on the root view by name when the widget is
                // drawn.
                setInt(R.id.widget_root, "setBackgroundColor", theme.backgroundColor)
                configureTextClock(R.id.digital_time, overrides, applyTimePattern = true)
                // The date clock gets only the zone, not the time pattern, so it keeps its layout
                // format while rolling over in the same zone as the time.
                configureTextClock(R.id.digital_date, overrides, applyTimePattern = false)
                setTextColor(R.id.digital_time, theme.foregroundColor)
                setTextColor(R.id.digital_date, theme.foregroundColor)
                // GONE rather than INVISIBLE, so a hidden date takes no space in the layout.
                setViewVisibility(
                    R.id.digital_date,
                    if (style.showDate) View.VISIBLE else View.GONE,
                )
            }
            // The tap must be added before updateAppWidget, because that call sends the views as
            // one whole.
            setLaunchAction(context, views, appWidgetId)
            manager.updateAppWidget(appWidgetId, views)
        }
    }

    fun updateAnalog(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        val definition = requireNotNull(WidgetDefinitionRegistry.byId("analog"))
        ids.forEach { appWidgetId ->
            val configuration = WidgetInstanceStore.loadOrSeed(
                context = context,
                appWidgetId = appWidgetId,
                definition = definition,
            ) as WidgetInstanceSelection.LiveClock
            val style = configuration.toClockWidgetStyle()
            val theme = WidgetThemes.clockTheme(configuration.themeId)
            val overrides = liveClockOverrides(style)
            val views = RemoteViews(context.packageName, R.layout.widget_analog_clock).apply {
                setInt(R.id.widget_root, "setBackgroundColor", theme.backgroundColor)
                // This mirrors updateDigital. The analog layout still carries text clocks for time
                // and date, alongside the analog_clock face.
                configureTextClock(R.id.analog_time, overrides, applyTimePattern = true)
                configureTextClock(R.id.analog_date, overrides, applyTimePattern = false)
                setTextColor(R.id.analog_time, theme.foregroundColor)
                setTextColor(R.id.analog_date, theme.foregroundColor)
                setViewVisibility(
                    R.id.analog_date,
                    if (style.showDate) View.VISIBLE else View.GONE,
                )
                // These AnalogClock setters can only be called through RemoteViews from API 31. On
                // older devices the face keeps the layout's zone and colours, while the text
                // clocks still get their overrides.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    overrides.timeZoneId?.let { timeZoneId ->
                        setString(R.id.analog_clock, "setTimeZone", timeZoneId)
                    }
                    val foregroundTint = ColorStateList.valueOf(theme.foregroundColor)
                    val accentTint = ColorStateList.valueOf(theme.accentColor)
                    setColorStateList(R.id.analog_clock, "setDialTintList", foregroundTint)
                    setColorStateList(R.id.analog_clock, "setHourHandTintList", foregroundTint)
                    setColorStateList(R.id.analog_clock, "setMinuteHandTintList", foregroundTint)
                    // Dial and hour and minute hands use the foreground colour. Only the second
                    // hand uses the accent.
                    setColorStateList(R.id.analog_clock, "setSecondHandTintList", accentTint)
                }
            }
            setLaunchAction(context, views, appWidgetId)
            manager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Sets both the 12-hour and 24-hour formats to the same pattern, so the device's 24-hour
     * setting no longer matters. For example, "HH:mm" shows 14:05 even on a device set to 12-hour
     * time.
     */
    private fun RemoteViews.configureTextClock(
        viewId: Int,
        overrides: LiveClockOverrides,
        applyTimePattern: Boolean,
    ) {
        if (applyTimePattern) {
            overrides.timePattern?.let { pattern ->
                setCharSequence(viewId, "setFormat12Hour", pattern)
                setCharSequence(viewId, "setFormat24Hour", pattern)
            }
        }
        // The zone is applied even when the pattern is not, so time and date always follow the
        // same zone.
        overrides.timeZoneId?.let { timeZoneId ->
            setString(viewId, "setTimeZone", timeZoneId)
        }
    }

    private fun setLaunchAction(context: Context, views: RemoteViews, appWidgetId: Int) {
        // Using appWidgetId as the request code gives each widget its own PendingIntent. With one
        // shared code, FLAG_UPDATE_CURRENT would overwrite the extras, and every widget would open
        // the last id written. FLAG_IMMUTABLE sets the mutability that API 31 and later require.
        val configurationPendingIntent = PendingIntent.getActivity(
            context,
            appWidgetId,
            WidgetConfigurationActivity.forWidget(context, appWidgetId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        views.setOnClickPendingIntent(R.id.widget_root, configurationPendingIntent)
    }
}
