/*
 * Base class for plugin tests. Before each test it installs the fake WebView package, starts
 * WorkManager, builds MainActivity and keeps its Bridge, and after each test it closes the
 * activity. Subclasses give their plugin id once and then call methods by name.
 */
package com.norveren.ambienttime;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import com.getcapacitor.Bridge;
import dev.norveren.ambientwidgets.TestWidgets;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app and calls one plugin's methods the way the web layer does. */
abstract class PluginBridge {
    final Application context = RuntimeEnvironment.getApplication();
    private final String pluginId;
    private ActivityController<MainActivity> controller;
    private Bridge bridge;
    private int calls;

    PluginBridge(String pluginId) {
        this.pluginId = pluginId;
    }

    @Before
    public void startApp() {
        CapacitorTestHarness.installFakeWebViewPackage();
        TestWidgets.INSTANCE.startWorkManager(context);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
    }

    @After
    public void closeApp() {
        controller.close();
    }

    JSONObject call(String method, JSONObject options) throws Exception {
        // The pre-increment gives ids c1, c2 and so on, unique within a test, so awaitFromNative
        // matches each answer to its own call even though earlier answers stay recorded.
        JSONObject result = CapacitorTestHarness.call(bridge, "c" + ++calls, pluginId, method, options);
        assertNotNull(method + " answered", result);
        return result;
    }
}
