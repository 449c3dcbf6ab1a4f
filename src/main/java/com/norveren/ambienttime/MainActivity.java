/*
 * Capacitor host activity that registers the two native plugins, keeps the screen on while in
 * front, sets widget defaults with its own class name, and routes the hardware back button. A back
 * press on a face page or a non-home hash route goes to the web code as the ambientHardwareBack
 * window event; otherwise the default back handling runs.
 */
package com.norveren.ambienttime;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import dev.norveren.ambientwidgets.AmbientGlanceWidgets;

public class MainActivity extends BridgeActivity {
    private final OnBackPressedCallback ambientBackCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Null while the bridge or WebView isn't ready, which BackNavigation treats as not
            // handled in the app.
            final String currentUrl = bridge != null && bridge.getWebView() != null
                    ? bridge.getWebView().getUrl()
                    : null;
            if (BackNavigation.shouldHandleInsideApp(currentUrl)) {
                bridge.triggerWindowJSEvent("ambientHardwareBack");
                return;
            }

            // Briefly disable this callback so the default back handling runs.
            setEnabled(false);
            // Dispatches again with this callback off, so the next enabled handler or the default
            // behaviour takes the press; the callback is then turned back on for later presses.
            getOnBackPressedDispatcher().onBackPressed();
            setEnabled(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which sets up the bridge that loads them.
        registerPlugin(WidgetManagerPlugin.class);
        registerPlugin(InstrumentDataPlugin.class);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, ambientBackCallback);
        // keep the screen on while the app is in front
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AmbientGlanceWidgets.configureDefaults(this, MainActivity.class.getName());
    }
}
