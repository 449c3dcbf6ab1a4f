package com.norveren.ambienttime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Drives a Capacitor Bridge the way its JavaScript side (native-bridge.js) does. */
final class CapacitorTestHarness {
    static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private CapacitorTestHarness() {}

    /** Before buildActivity(): Bridge reads WebView.getCurrentWebViewPackage().versionName (null in Robolectric). */
    static void installFakeWebViewPackage() {
        PackageInfo webViewPkg = new PackageInfo();
        webViewPkg.packageName = "com.google.android.webview";
        webViewPkg.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPkg);
    }

    /** The object Capacitor registered with addJavascriptInterface(handler, "androidBridge"). */
    static MessageHandler jsInterface(Bridge bridge) {
        Object o = shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        assertTrue("androidBridge JS interface is a MessageHandler: " + o, o instanceof MessageHandler);
        return (MessageHandler) o;
    }

    /** Same JSON as native-bridge.js toNative(): {callbackId, pluginId, methodName, options}. */
    static void postFromJs(Bridge bridge, String callbackId, String pluginId, String method, JSONObject options)
            throws Exception {
        JSONObject msg = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", method).put("options", options);
        jsInterface(bridge).postMessage(msg.toString());
    }

    /** Plugin methods run on the bridge's "CapacitorPlugins" HandlerThread: wait until what is queued has run. */
    static void drainPluginThread(Bridge bridge) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        bridge.execute(latch::countDown);
        assertTrue("plugin thread drained", latch.await(10, TimeUnit.SECONDS));
    }

    /** One plugin call as the web layer makes it; returns the answer, or null when none came within 10 s. */
    static JSONObject call(Bridge bridge, String callbackId, String pluginId, String method, JSONObject options)
            throws Exception {
        postFromJs(bridge, callbackId, pluginId, method, options);
        drainPluginThread(bridge);
        return awaitFromNative(bridge.getWebView(), callbackId, 10_000);
    }

    /** Idles the main looper until the WebView evaluated window.Capacitor.fromNative({...callbackId...}). */
    static JSONObject awaitFromNative(WebView webView, String callbackId, long timeoutMs) throws Exception {
        RecordingShadowWebView shadow = Shadow.extract(webView);
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> all = shadow.getEvaluatedJavascript();
            for (String js : all) {
                if (js.startsWith(FROM_NATIVE)) {
                    JSONObject result = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
                    if (callbackId.equals(result.optString("callbackId"))) return result;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
