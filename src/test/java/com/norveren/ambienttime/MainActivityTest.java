/*
 * Tests MainActivity's start and its hardware-back handling, with RecordingShadowWebView keeping
 * every script the activity evaluates. setUp installs the fake WebView package before any activity
 * is built, because Bridge reads the WebView version while it is created. The start test places
 * widgets first and then checks the registered plugins, the keep-screen-on flag, the stored launch
 * target, the widget redraw and the next face tick alarm.
 */
package com.norveren.ambienttime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import dev.norveren.ambientwidgets.DigitalClockWidgetReceiver;
import dev.norveren.ambientwidgets.TestWidgets;
import dev.norveren.ambientwidgets.glance.CompactFaceWidgetReceiver;
import dev.norveren.ambientwidgets.glance.FaceWidgetTickReceiver;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 1 and 2: the app's start and hardware back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        CapacitorTestHarness.installFakeWebViewPackage();
    }

    /**
     * This is the same file and launch_target key that LaunchApp prints; the start test expects
     * the activity to write its own class name there when the key is absent.
     */
    private SharedPreferences clockPreferences() {
        return context.getSharedPreferences("ambient_widgets", Context.MODE_PRIVATE);
    }

    @Test
    public void startRegistersPluginsKeepsScreenOnStoresDefaultsAndRedrawsWidgets() {
        TestWidgets.INSTANCE.startWorkManager(context);
        // Widgets 11 and 12 are placed before the activity is built, so they already exist when
        // startup redraws widgets and decides whether a face tick is needed.
        TestWidgets.INSTANCE.place(context, DigitalClockWidgetReceiver.class, 11);
        TestWidgets.INSTANCE.place(context, CompactFaceWidgetReceiver.class, 12);

        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Bridge bridge = activity.getBridge();
            assertTrue(bridge.getPlugin("WidgetManager").getInstance() instanceof WidgetManagerPlugin);
            assertTrue(bridge.getPlugin("InstrumentData").getInstance() instanceof InstrumentDataPlugin);
            // Masking with FLAG_KEEP_SCREEN_ON isolates that one bit; a non-zero result means the
            // activity set it on its window.
            assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            assertEquals(MainActivity.class.getName(), clockPreferences().getString("launch_target", null));
            // the digital widget was redrawn from its seeded selection
            assertNotNull(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(11)
                .findViewById(dev.norveren.ambientwidgets.R.id.digital_time));
            // a face widget is placed, so the next tick is scheduled
            ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            // Reads the next scheduled alarm without consuming it; its PendingIntent's saved
            // intent names the receiver it targets.
            ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
            assertNotNull(tick);
            assertEquals(FaceWidgetTickReceiver.class.getName(),
                shadowOf(tick.operation).getSavedIntent().getComponent().getClassName());
        }
        // the launcher starts it again on the same app data after the first activity closed
        try (ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup()) {
            // A second activity on the same stored data must start normally rather than finish,
            // and must register both plugins again.
            assertFalse(again.get().isFinishing());
            assertNotNull(again.get().getBridge().getPlugin("WidgetManager"));
            assertNotNull(again.get().getBridge().getPlugin("InstrumentData"));
        }
    }

    @Test
    public void defaultsAreWrittenOnlyOnce() {
        // commit() writes synchronously, so the value is in place before the activity starts; the
        // activity must leave an existing launch target untouched.
        clockPreferences().edit().putString("launch_target", "com.norveren.ambienttime.Other").commit();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertEquals("com.norveren.ambienttime.Other", clockPreferences().getString("launch_target", null));
        }
    }

    @Test
    public void backInsideTheAppGoesToTheWebLayerAndOtherwiseToAndroid() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            WebView webView = activity.getBridge().getWebView();
            RecordingShadowWebView shadow = org.robolectric.shadow.api.Shadow.extract(webView);

            // On a route other than home, back must reach the web layer as an ambientHardwareBack
            // script, and the activity must stay open.
            webView.loadUrl("https://localhost/#/settings");
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertEquals(1, backEvents(shadow));
            assertFalse(activity.isFinishing());

            webView.loadUrl("https://localhost/#/home");
            activity.getOnBackPressedDispatcher().onBackPressed();
            // The count stays at 1: on home, back goes to Android, whose default handling finishes
            // the activity.
            assertEquals(1, backEvents(shadow));
            assertTrue(activity.isFinishing());

            // the callback is enabled again for the next press
            webView.loadUrl("https://localhost/faces/binary");
            // After Android handled home, the in-app callback must be active again, so a press on
            // a face page adds a second script.
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertEquals(2, backEvents(shadow));
        }
    }

    /**
     * Idles the main looper first so that posted scripts have been evaluated, then counts every
     * recorded script that mentions ambientHardwareBack.
     */
    private static long backEvents(RecordingShadowWebView shadow) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadow.getEvaluatedJavascript().stream().filter(js -> js.contains("ambientHardwareBack")).count();
    }
}
