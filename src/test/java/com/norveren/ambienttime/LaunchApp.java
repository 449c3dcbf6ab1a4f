/*
 * A runnable launch rather than an assertion test: it starts WorkManager as the manifest's startup
 * provider would, installs the fake WebView package, resolves the app's launcher activity through
 * the package manager and builds it with Robolectric. It then prints whether that activity was
 * resumed, whether both plugins registered, the stored widget launch target and the URL the
 * WebView loaded.
 */
package com.norveren.ambienttime;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import dev.norveren.ambientwidgets.TestWidgets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start, not a test: plays Android's process start and launcher under Robolectric and prints what came
 * of it. Run it with {@code mvn -q test -Dtest=LaunchApp}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestWidgets.INSTANCE.startWorkManager(app); // the manifest's startup provider, as at process start
        CapacitorTestHarness.installFakeWebViewPackage(); // the system WebView package
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolving the launcher intent, rather than naming MainActivity, shows which activity the
        // manifest really declares; with no matching declaration resolveActivity returns null and
        // this line throws.
        ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(target.packageName, target.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() drives the activity through create, start and resume, so its Bridge exists when
        // it is read below.
        Activity activity = Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity.class), intent)
            .setup().get();

        System.out.println("launcher activity: " + target.name + (activity.isFinishing() ? " (finishing)" : " resumed"));
        Bridge bridge = ((BridgeActivity) activity).getBridge();
        for (String plugin : new String[] {"WidgetManager", "InstrumentData"}) {
            System.out.println("plugin " + plugin + ": " + (bridge.getPlugin(plugin) != null ? "registered" : "missing"));
        }
        System.out.println("widget launch target stored: "
            + app.getSharedPreferences("ambient_widgets", Context.MODE_PRIVATE).getString("launch_target", null));
        System.out.println("web layer loaded: " + bridge.getWebView().getUrl());
    }
}
