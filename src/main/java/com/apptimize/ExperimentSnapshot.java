/*
 * Holds an immutable snapshot of experiment records, indexed both by numeric id and as an ordered
 * list, plus a version number, and converts it to and from JSON. fromJson parses the id map, then
 * the list, then the version, then applies overrides to the parsed map. Only after that does it
 * hand both collections to the constructor, which copies them. Key names come from a table decoded
 * once at class load. The serialization methods are synchronized on the instance.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentSnapshot {
    /**
     * Used as the log tag when an element of the experiment list fails to parse.
     */
    private static final String className = ExperimentSnapshot.class.getSimpleName();
    /**
     * Holds decoded JSON keys and error-message prefixes; the parsers read indices 3 through 11,
     * and toJson writes under indices 0 through 2.
     */
    private static final String[] keyNames;
    private final Map<Long, ExperimentRecord> experimentsById;
    private final List<ExperimentRecord> experimentList;
    private final long version;

    static {
        // JSON key names are stored XOR-obfuscated
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // Uses the same five-mask cycle as the other decoded tables, with its own masks;
                // position 5 wraps back to mask 102.
                switch (pos % 5) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 12;
                        break;
                    case 2:
                        mask = 47;
                        break;
                    case 3:
                        mask = 36;
                        break;
                    default:
                        mask = 45;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        keyNames = decoded;
    }

    ExperimentSnapshot(Map<Long, ExperimentRecord> experimentsById, List<ExperimentRecord> experimentList, long version) {
        // Both collections are required, and a null fails here before any copying starts.
        if (experimentsById == null || experimentList == null) {
            throw new NullPointerException();
        }
        // Copies before wrapping, so later changes to the caller's map or list do not reach the
        // snapshot.
        this.experimentsById = Collections.unmodifiableMap(new HashMap<>(experimentsById));
        this.experimentList = Collections.unmodifiableList(new ArrayList<>(experimentList));
        this.version = version;
    }

    ExperimentSnapshot() {
        this.experimentsById = Collections.unmodifiableMap(new HashMap<>());
        this.experimentList = Collections.unmodifiableList(new ArrayList<>());
        // An empty snapshot starts at version 1.
        this.version = 1L;
    }

    public static ExperimentSnapshot fromJson(JSONObject json, ParseContext parseContext) throws JSONException {
        Map<Long, ExperimentRecord> experimentsById = parseExperimentsById(json, parseContext);
        List<ExperimentRecord> experimentList = parseExperimentList(json, parseContext);
        // getLong throws JSONException if the version key is missing or its value is not numeric.
        long version = json.getLong(keyNames[9]);
        // Overrides run after parsing so they can change records already in the map. They run
        // before construction so the snapshot copies the changed result.
        applyOverrides(json, experimentsById);
        return new ExperimentSnapshot(experimentsById, experimentList, version);
    }

    private static Map<Long, ExperimentRecord> parseExperimentsById(JSONObject json, ParseContext parseContext) throws JSONException {
        boolean stop = LoopControl.stopEarly;
        Map<Long, ExperimentRecord> map = new HashMap<>();
        // Without this key, the method returns an empty map instead of failing.
        if (json.has(keyNames[6])) {
            JSONObject experimentsDict = json.getJSONObject(keyNames[8]);
            Iterator<String> it = experimentsDict.keys();
            while (it.hasNext()) {
                String key = it.next();
                Long parsedKey = null;
                // Object keys must be decimal longs such as "42". Any other key, such as "abc",
                // becomes a JSONException whose message is a fixed prefix followed by the key.
                try {
                    parsedKey = Long.parseLong(key);
                } catch (NumberFormatException e) {
                    throw new JSONException(keyNames[5] + key);
                }
                ExperimentRecord parsedExperiment = ExperimentRecord.fromJson(experimentsDict.getJSONObject(key), parseContext);
                // The key must equal the id of the parsed experiment; for example, key "42" with
                // id 43 is rejected and the whole parse fails.
                if (!parsedKey.equals(parsedExperiment.experiment.getId())) {
                    throw new JSONException(keyNames[7]);
                }
                map.put(Long.parseLong(key), parsedExperiment);
                if (stop) {
                    break;
                }
            }
            return map;
        }
        return map;
    }

    private static List<ExperimentRecord> parseExperimentList(JSONObject json, ParseContext parseContext) throws JSONException {
        boolean stop = LoopControl.stopEarly;
        ExperimentRecord record;
        List<ExperimentRecord> list = new ArrayList<>();
        // The list key is required, and a missing array throws JSONException, unlike the optional
        // id map.
        JSONArray experiments = json.getJSONArray(keyNames[4]);
        for (int i = 0; i < experiments.length(); i++) {
            // A record that fails full parsing is logged, then retried below as a base experiment.
            try {
                record = ExperimentRecord.fromJson(experiments.getJSONObject(i), parseContext);
            } catch (JSONException e) {
                record = null;
                Logger.log(className, keyNames[3]);
            }
            if (record == null) {
                // Errors in this fallback are not caught here, so they propagate out of fromJson.
                JSONObject baseExperimentJson = experiments.getJSONObject(i);
                BaseExperiment baseExperiment = BaseExperiment.fromJson(baseExperimentJson);
                record = ExperimentBuilder.build(baseExperiment);
            }
            // When the fallback also yields null, the element is dropped, so the list can be
            // shorter than the JSON array.
            if (record != null) {
                list.add(record);
            }
            if (stop) {
                break;
            }
        }
        return list;
    }

    private static void applyOverrides(JSONObject json, Map<Long, ExperimentRecord> map) throws JSONException {
        boolean stop = LoopControl.stopEarly;
        // Overrides are optional; optJSONObject gives null for a missing key or a non-object
        // value, and then nothing changes.
        JSONObject overrides = json.optJSONObject(keyNames[11]);
        if (overrides == null) {
            return;
        }
        Iterator<String> it = overrides.keys();
        while (it.hasNext()) {
            String key = it.next();
            BaseExperiment overrideExperiment = BaseExperiment.fromJson(overrides.getJSONObject(key));
            // Each override's key field must equal the property name it is stored under; otherwise
            // the whole parse fails.
            if (!key.equals(overrideExperiment.key)) {
                throw new JSONException(keyNames[10]);
            }
            // Overrides are applied in the iteration order of the overrides object, directly to
            // the mutable map that fromJson copies afterwards.
            ExperimentBuilder.apply(overrideExperiment, map);
            if (stop) {
                break;
            }
        }
    }

    /**
     * Writes the id map, the ordered list and the version under their own output keys;
     * String.valueOf turns the map keys into decimal strings.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject out;
        out = new JSONObject();
        out.put(keyNames[1], mapToJson());
        out.put(keyNames[0], listToJson());
        out.put(keyNames[2], this.version);
        return out;
    }

    private synchronized JSONObject mapToJson() throws JSONException {
        boolean stop = LoopControl.stopEarly;
        JSONObject experimentsById;
        experimentsById = new JSONObject();
        for (Map.Entry<Long, ExperimentRecord> entry : this.experimentsById.entrySet()) {
            experimentsById.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
            if (stop) {
                break;
            }
        }
        return experimentsById;
    }

    private synchronized JSONArray listToJson() throws JSONException {
        boolean stop = LoopControl.stopEarly;
        JSONArray experimentList;
        experimentList = new JSONArray();
        Iterator<ExperimentRecord> it = this.experimentList.iterator();
        while (it.hasNext()) {
            ExperimentRecord experiment = it.next();
            experimentList.put(experiment.toJson());
            if (stop) {
                break;
            }
        }
        return experimentList;
    }

    /**
     * Returns the unmodifiable view, so any attempt by a caller to change it throws
     * UnsupportedOperationException.
     */
    public Map<Long, ExperimentRecord> getExperimentsById() {
        return this.experimentsById;
    }

    public List<ExperimentRecord> getExperimentList() {
        return this.experimentList;
    }

    public long getVersion() {
        return this.version;
    }
}
