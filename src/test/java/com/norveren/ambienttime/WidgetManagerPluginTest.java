/*
 * Calls the WidgetManager plugin through the bridge as the web layer would. Tests place widgets
 * with TestWidgets first, then check the listing, reading and changing per-type default choices,
 * and the three screens the plugin opens, taking each started activity off the shadow application.
 * A failed call comes back with success false and a message, which error() extracts.
 */
package com.norveren.ambienttime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import dev.norveren.ambientwidgets.DigitalClockWidgetReceiver;
import dev.norveren.ambientwidgets.TestWidgets;
import dev.norveren.ambientwidgets.glance.CompactFaceWidgetReceiver;
import dev.norveren.ambientwidgets.glance.StandardUtilityWidgetReceiver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 3, 4 and 5: the WidgetManager plugin called through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class WidgetManagerPluginTest extends PluginBridge {
    public WidgetManagerPluginTest() {
        super("WidgetManager");
    }

    /**
     * Failure is asserted before the message is read, so a call that unexpectedly succeeds fails
     * with the whole answer printed.
     */
    private static String error(JSONObject result) throws Exception {
        assertFalse(result.toString(), result.getBoolean("success"));
        return result.getJSONObject("error").getString("message");
    }

    @Test
    public void installedWidgetsAreListedWithKindAndLabelNumberedPerType() throws Exception {
        // There are two compact widgets and one of each other type, so labels must be numbered per
        // type: 33 is expected to be Small Clock 2.
        TestWidgets.INSTANCE.place(context, DigitalClockWidgetReceiver.class, 31);
        TestWidgets.INSTANCE.place(context, CompactFaceWidgetReceiver.class, 32);
        TestWidgets.INSTANCE.place(context, CompactFaceWidgetReceiver.class, 33);
        TestWidgets.INSTANCE.place(context, StandardUtilityWidgetReceiver.class, 34);

        JSONObject data = call("getInstalledWidgets", new JSONObject()).getJSONObject("data");
        assertEquals(4, data.getInt("count"));
        JSONArray widgets = data.getJSONArray("widgets");
        // The comparison is on the exact JSON string, so key order and the absence of any other
        // field are both part of what is checked.
        assertEquals("{\"appWidgetId\":31,\"definitionId\":\"digital\",\"kind\":\"digital\",\"label\":\"Digital Clock 1\"}",
            widgets.getJSONObject(0).toString());
        assertEquals("Small Clock 2", widgets.getJSONObject(2).getString("label"));
        assertEquals(33, widgets.getJSONObject(2).getInt("appWidgetId"));
        // The utility receiver's kind is expected to be information, and its label is numbered
        // from 1, separately from the clocks.
        assertEquals("information", widgets.getJSONObject(3).getString("kind"));
        assertEquals("Medium Information 1", widgets.getJSONObject(3).getString("label"));
    }

    @Test
    public void defaultChoiceIsReadAndChangedPerWidgetType() throws Exception {
        // Index 1 is the standard type, whose seeded default is spoken.
        JSONArray defaults = call("getDefaults", new JSONObject()).getJSONObject("data").getJSONArray("defaults");
        // live clocks have no face or content choice; the eight face and information types do
        assertEquals(8, defaults.length());
        assertEquals("{\"definitionId\":\"standard\",\"choiceId\":\"spoken\"}", defaults.getJSONObject(1).toString());

        // The answer echoes the stored choice, and the fresh getDefaults below shows that the
        // change persisted.
        JSONObject set = call("setDefaultChoice", new JSONObject().put("definitionId", "standard").put("choiceId", "cipher"));
        assertTrue(set.getBoolean("success"));
        assertEquals("cipher", set.getJSONObject("data").getString("choiceId"));
        defaults = call("getDefaults", new JSONObject()).getJSONObject("data").getJSONArray("defaults");
        assertEquals("cipher", defaults.getJSONObject(1).getString("choiceId"));
    }

    @Test
    public void unknownTypesAndChoicesTheSizeDoesNotOfferAreRejected() throws Exception {
        // An unknown definition id and a missing choiceId share the generic message; only a known
        // type asked for a choice its size lacks gets the size-specific one.
        assertEquals("That widget choice is not available.",
            error(call("setDefaultChoice", new JSONObject().put("definitionId", "huge").put("choiceId", "binary"))));
        assertEquals("That widget choice is not available.",
            error(call("setDefaultChoice", new JSONObject().put("definitionId", "standard"))));
        // binary is a small and large face, not a medium one
        assertEquals("That widget choice is not available for this size.",
            error(call("setDefaultChoice", new JSONObject().put("definitionId", "standard").put("choiceId", "binary"))));
        assertEquals("That widget choice is not available for this size.",
            error(call("setDefaultChoice", new JSONObject().put("definitionId", "digital").put("choiceId", "binary"))));
        // After the four rejections the standard default is still spoken, so no rejected call
        // wrote anything.
        assertEquals("spoken", call("getDefaults", new JSONObject()).getJSONObject("data")
            .getJSONArray("defaults").getJSONObject(1).getString("choiceId"));
    }

    @Test
    public void screensOpenAndAWidgetThatIsNotInstalledIsRejected() throws Exception {
        // Only 41 is placed; 42 and a missing id must both count as not installed.
        TestWidgets.INSTANCE.place(context, CompactFaceWidgetReceiver.class, 41);
        assertTrue(call("openInstalledWidgets", new JSONObject()).getBoolean("success"));
        assertEquals("dev.norveren.ambientwidgets.configuration.WidgetManagerActivity", nextStarted().getComponent().getClassName());
        assertTrue(call("openDefaults", new JSONObject()).getBoolean("success"));
        assertEquals("dev.norveren.ambientwidgets.configuration.WidgetDefaultsActivity", nextStarted().getComponent().getClassName());
        assertTrue(call("openWidget", new JSONObject().put("appWidgetId", 41)).getBoolean("success"));
        Intent configure = nextStarted();
        assertEquals("dev.norveren.ambientwidgets.configuration.WidgetConfigurationActivity", configure.getComponent().getClassName());
        assertEquals(41, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        assertEquals("That Ambient Time widget is no longer installed.",
            error(call("openWidget", new JSONObject().put("appWidgetId", 42))));
        assertEquals("That Ambient Time widget is no longer installed.", error(call("openWidget", new JSONObject())));
        // Each successful open was consumed by nextStarted, so null here shows that the rejected
        // openWidget calls started nothing.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    /**
     * Pops the next started intent and checks that the package manager resolves it, which means
     * the manifest declares the target activity.
     */
    private Intent nextStarted() {
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertNotNull(intent);
        // each screen resolves to a declared activity
        assertNotNull(context.getPackageManager().resolveActivity(intent, 0));
        return intent;
    }
}
