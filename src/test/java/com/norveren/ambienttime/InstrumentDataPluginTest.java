/*
 * Exercises the InstrumentData plugin through the Capacitor bridge: PluginBridge starts
 * MainActivity before each test, and call() posts a JSON message as the web layer would and waits
 * for its fromNative answer. A valid batch must reach InstrumentObservationCache and be published
 * to the Wear Data Layer. An invalid batch must be rejected with a message and leave nothing
 * cached.
 */
package com.norveren.ambienttime;

import static org.junit.Assert.*;

import dev.norveren.ambientwidgets.utilities.InstrumentObservationCache;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 6 and 7: the InstrumentData plugin called through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShadowWebView.class)
public class InstrumentDataPluginTest extends PluginBridge {
    public InstrumentDataPluginTest() {
        super("InstrumentData");
    }

    /**
     * A complete, valid temperature record; tests add or change one field on it to provoke each
     * rejection.
     */
    private static JSONObject temperature() throws Exception {
        return new JSONObject().put("id", "temperature").put("availability", "available")
            .put("headline", "18°").put("detail", "Feels like 16°").put("provider", "Phone")
            .put("attribution", "Phone sensors").put("observedAtMillis", 1_700_000_000_000L)
            .put("maximumAgeMillis", 3_600_000L).put("supporting", new JSONArray().put("Light wind"));
    }

    /**
     * Wraps zero or more records into the {snapshots: [...]} options that updateSnapshots expects;
     * with no arguments it sends an empty array.
     */
    private JSONObject update(JSONObject... records) throws Exception {
        JSONArray snapshots = new JSONArray();
        for (JSONObject record : records) snapshots.put(record);
        return call("updateSnapshots", new JSONObject().put("snapshots", snapshots));
    }

    /**
     * The empty-cache check shows that a rejected batch leaves none of its records behind, not
     * even its valid ones.
     */
    private String rejection(JSONObject result) throws Exception {
        assertFalse(result.toString(), result.getBoolean("success"));
        assertTrue("nothing was cached", InstrumentObservationCache.all(context).isEmpty());
        return result.getJSONObject("error").getString("message");
    }

    @Test
    public void contractNamesSchemaWearPathAndIds() throws Exception {
        JSONObject data = call("getContract", new JSONObject()).getJSONObject("data");
        assertEquals(1, data.getInt("schemaVersion"));
        assertEquals("/ambient-time/instruments/v1", data.getString("wearPath"));
        assertEquals("[\"temperature\",\"rain\",\"seven-day-forecast\",\"tide\",\"golden-hour\"]",
            data.getJSONArray("ids").toString());
    }

    @Test
    public void validBatchIsCachedAndEveryCachedRecordGoesToTheWearDataLayer() throws Exception {
        JSONObject rain = new JSONObject().put("id", "rain").put("availability", "DENIED")
            .put("detail", "Location permission denied").put("maximumAgeMillis", 3_600_000L);
        // The rain record is sent alone first, so the next call can show that publishing covers
        // everything cached: one record is sent, but recordCount is 2.
        assertTrue(update(rain).getBoolean("success"));

        JSONObject result = update(temperature());
        assertTrue(result.toString(), result.getBoolean("success"));
        JSONObject data = result.getJSONObject("data");
        assertTrue(data.getBoolean("cached"));
        assertEquals("the earlier rain record is published too", 2, data.getInt("recordCount"));
        // no Google Play services here: the Data Layer refuses and the answer says so
        assertFalse(data.getBoolean("wearQueued"));
        // The update still succeeds and caches even though the publish failed; that failure comes
        // back as wearQueued false plus wearError, not as a rejection.
        assertTrue(data.getString("wearError"), data.getString("wearError").startsWith("17: API: Wearable.API is not available"));
        assertEquals("18°", InstrumentObservationCache.read(context, "temperature").getHeadline());
    }

    @Test
    public void invalidBatchesAreRejectedWhole() throws Exception {
        assertEquals("snapshots is required", rejection(call("updateSnapshots", new JSONObject())));
        // An empty array fails the one-to-five count, which is a different error from a missing
        // snapshots key.
        assertEquals("snapshots must contain one to five instrument records", rejection(update()));
        assertEquals("Raw coordinates are not accepted", rejection(update(temperature().put("Lat", 51.5))));
        assertEquals("Unknown instrument field: humidity", rejection(update(temperature().put("humidity", 80))));
        assertEquals("Duplicate instrument id: temperature", rejection(update(temperature(), temperature())));
        assertEquals("Unknown availability for temperature", rejection(update(temperature().put("availability", "maybe"))));
        assertEquals("temperature maximumAgeMillis must be 3600000",
            rejection(update(temperature().put("maximumAgeMillis", 60_000L))));
        // The first record is valid, yet the whole batch is rejected, and rejection() confirms
        // that temperature was not cached either.
        assertEquals("Unknown instrument id: humidity",
            rejection(update(temperature(), temperature().put("id", "humidity"))));
    }
}
