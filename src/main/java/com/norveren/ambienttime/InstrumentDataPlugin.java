/*
 * Capacitor bridge that lets the web layer read the instrument snapshot contract and push a batch
 * of already-derived observations. updateSnapshots validates the JSON batch in parseBatch and
 * commits it to InstrumentObservationCache. It then calls AmbientGlanceWidgets.refreshAll and
 * publishes the whole cache, not just this batch, to the Wear data layer. Validation or commit
 * failures reject the call. A Wear failure still resolves it, with wearQueued false.
 */
package com.norveren.ambienttime;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import dev.norveren.ambientwidgets.AmbientGlanceWidgets;
import dev.norveren.ambientwidgets.utilities.InstrumentAvailability;
import dev.norveren.ambientwidgets.utilities.InstrumentObservation;
import dev.norveren.ambientwidgets.utilities.InstrumentObservationCache;
import dev.norveren.ambientwidgets.utilities.InstrumentSnapshotContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "InstrumentData")
public final class InstrumentDataPlugin extends Plugin {
    /**
     * Exact, case-sensitive key names a snapshot record may carry; any other key fails the whole
     * batch.
     */
    private static final Set<String> ALLOWED_FIELDS = new HashSet<>(Arrays.asList(
            "id", "availability", "headline", "detail", "supporting", "provider", "attribution",
            "locationLabel", "observedAtMillis", "maximumAgeMillis", "station", "datum",
            "prediction", "disclaimer"
    ));

    @PluginMethod
    public void getContract(PluginCall call) {
        // Reports the contract constants, so the web layer can build records that match what the
        // Wear side reads.
        final JSObject value = new JSObject();
        value.put("schemaVersion", InstrumentSnapshotContract.schemaVersion);
        value.put("wearPath", InstrumentSnapshotContract.wearPath);
        value.put("ids", new JSArray(InstrumentSnapshotContract.INSTANCE.getIds()));
        // The fixed false flag and note tell the caller that observations must come from the host.
        value.put("producerIntegrated", false);
        value.put("producerNote", "The host must provide derived observations; this bridge never fetches weather or location.");
        call.resolve(value);
    }

    @PluginMethod
    public void updateSnapshots(PluginCall call) {
        final JSArray raw = call.getArray("snapshots");
        // A missing or non-array snapshots value rejects the call before anything is parsed or
        // written.
        if (raw == null) {
            call.reject("snapshots is required");
            return;
        }
        try {
            // The whole batch is parsed and validated first, so one bad record leaves the cache
            // unchanged.
            final List<InstrumentObservation> observations = parseBatch(raw);
            // A false result from the cache write rejects the call and skips the widget refresh
            // and the Wear publish.
            if (!InstrumentObservationCache.writeBatch(getContext(), observations)) {
                call.reject("Could not commit the instrument cache");
                return;
            }
            AmbientGlanceWidgets.refreshAll(getContext());
            // Reads back the full cache, so the Wear payload and recordCount cover every stored
            // observation, not only this batch.
            publishToWear(call, InstrumentObservationCache.all(getContext()));
        } catch (IllegalArgumentException | JSONException error) {
            call.reject(error.getMessage(), error);
        }
    }

    private List<InstrumentObservation> parseBatch(JSONArray raw) throws JSONException {
        // The upper bound is the number of contract ids; e.g. an empty array, or one longer than
        // that list, is refused.
        if (raw.length() == 0 || raw.length() > InstrumentSnapshotContract.INSTANCE.getIds().size()) {
            throw new IllegalArgumentException("snapshots must contain one to five instrument records");
        }
        final ArrayList<InstrumentObservation> observations = new ArrayList<>();
        final HashSet<String> seen = new HashSet<>();
        for (int index = 0; index < raw.length(); index++) {
            final JSONObject value = raw.getJSONObject(index);
            // Key checks run before the id is read, so a record with a coordinate field fails even
            // when its id is valid.
            rejectUnknownOrCoordinateFields(value);
            final String id = value.getString("id");
            // E.g. two records with the same id reject the batch at the second one.
            if (!seen.add(id)) {
                throw new IllegalArgumentException("Duplicate instrument id: " + id);
            }
            final InstrumentAvailability availability;
            try {
                // Upper-casing under Locale.ROOT lets lowercase input match the enum constant
                // whatever the device language. A missing availability makes getString throw
                // JSONException.
                availability = InstrumentAvailability.valueOf(value.getString("availability").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException error) {
                throw new IllegalArgumentException("Unknown availability for " + id);
            }
            final ArrayList<String> supporting = new ArrayList<>();
            // supporting is optional; when it is absent the observation gets an empty list.
            final JSONArray rawSupporting = value.optJSONArray("supporting");
            if (rawSupporting != null) {
                for (int supportingIndex = 0; supportingIndex < rawSupporting.length(); supportingIndex++) {
                    supporting.add(rawSupporting.getString(supportingIndex));
                }
            }
            // Absent optional fields become empty strings, 0 for the two millisecond values, and
            // false for prediction.
            final InstrumentObservation observation = new InstrumentObservation(
                    id,
                    availability,
                    value.optString("headline", ""),
                    value.optString("detail", ""),
                    supporting,
                    value.optString("provider", ""),
                    value.optString("attribution", ""),
                    value.optString("locationLabel", ""),
                    value.optLong("observedAtMillis", 0L),
                    value.optLong("maximumAgeMillis", 0L),
                    value.optString("station", ""),
                    value.optString("datum", ""),
                    value.optBoolean("prediction", false),
                    value.optString("disclaimer", "")
            );
            // Each record must pass the contract's own check before it is kept.
            InstrumentSnapshotContract.INSTANCE.requireValid(observation);
            observations.add(observation);
        }
        return observations;
    }

    private void rejectUnknownOrCoordinateFields(JSONObject value) {
        final Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Coordinate names match in any case, so Lat or LONGITUDE fail with the coordinate
            // message. Every other key must match the allowed set exactly.
            final String normalised = key.toLowerCase(Locale.ROOT);
            if (normalised.equals("lat") || normalised.equals("latitude") || normalised.equals("lon") || normalised.equals("longitude")) {
                throw new IllegalArgumentException("Raw coordinates are not accepted");
            }
            if (!ALLOWED_FIELDS.contains(key)) {
                throw new IllegalArgumentException("Unknown instrument field: " + key);
            }
        }
    }

    private void publishToWear(PluginCall call, List<InstrumentObservation> observations) {
        // The data item path and schemaVersion come from the same contract that getContract
        // reports.
        final PutDataMapRequest request = PutDataMapRequest.create(InstrumentSnapshotContract.wearPath);
        request.getDataMap().putInt("schemaVersion", InstrumentSnapshotContract.schemaVersion);
        // A fresh timestamp makes each put differ from the previous one even when the records are
        // unchanged.
        request.getDataMap().putLong("publishedAtMillis", System.currentTimeMillis());
        final ArrayList<DataMap> records = new ArrayList<>();
        for (InstrumentObservation observation : observations) {
            records.add(encode(observation));
        }
        request.getDataMap().putDataMapArrayList("records", records);
        // Urgent requests are sent to connected nodes without the usual batching delay.
        final PutDataRequest dataRequest = request.asPutDataRequest().setUrgent();
        Wearable.getDataClient(getContext())
                .putDataItem(dataRequest)
                .addOnSuccessListener(item -> {
                    final JSObject value = new JSObject();
                    value.put("cached", true);
                    value.put("recordCount", observations.size());
                    value.put("wearQueued", true);
                    call.resolve(value);
                })
                .addOnFailureListener(error -> {
                    final JSObject value = new JSObject();
                    value.put("cached", true);
                    value.put("recordCount", observations.size());
                    value.put("wearQueued", false);
                    value.put("wearError", error.getMessage());
                    call.resolve(value);
                });
    }

    private DataMap encode(InstrumentObservation observation) {
        final DataMap value = new DataMap();
        value.putString("id", observation.getId());
        // Availability is sent as the enum constant name, the upper-case form that parseBatch
        // accepts.
        value.putString("availability", observation.getAvailability().name());
        value.putString("headline", observation.getHeadline());
        value.putString("detail", observation.getDetail());
        // Copied into an ArrayList because putStringArrayList takes that type.
        value.putStringArrayList("supporting", new ArrayList<>(observation.getSupporting()));
        value.putString("provider", observation.getProvider());
        value.putString("attribution", observation.getAttribution());
        value.putString("locationLabel", observation.getLocationLabel());
        value.putLong("observedAtMillis", observation.getObservedAtMillis());
        value.putLong("maximumAgeMillis", observation.getMaximumAgeMillis());
        value.putString("station", observation.getStation());
        value.putString("datum", observation.getDatum());
        value.putBoolean("prediction", observation.getPrediction());
        value.putString("disclaimer", observation.getDisclaimer());
        return value;
    }
}
