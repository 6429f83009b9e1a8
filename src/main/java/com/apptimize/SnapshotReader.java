/*
 * Parses the JSON string under the stateSnapshot key into a StateSnapshot. Weights, exclusions and
 * plugins are read here into plain collections, while the state, variables and metrics go to those
 * types' own parsers. Any JSON or config failure is logged and turned into null, so callers treat
 * an unreadable snapshot like a missing one.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a stored {@link StateSnapshot} from the settings of an SDK database.
 */
final class SnapshotReader {
    private static final String TAG = SnapshotReader.class.getSimpleName();
    private static final String SNAPSHOT_KEY = "stateSnapshot";
    private static final String STATE = "state";
    private static final String VARIABLES = "variables";
    private static final String IMPLICIT = "implicit";
    private static final String WEIGHTS = "weights";
    private static final String EXCLUDED = "excluded";
    private static final String PLUGINS = "plugins";
    private static final String METRICS = "metrics";

    private SnapshotReader() {
    }

    /** The snapshot stored among {@code settings}, or null when there is none or it can't be read. */
    static StateSnapshot read(Map<String, String> settings, ParseContext context) {
        // A missing key returns null without logging; only a stored value that is present but
        // broken gets logged.
        String stored = settings.get(SNAPSHOT_KEY);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Map<String, Long> weights = new HashMap<>();
            // getJSONObject and getJSONArray throw when a key is absent or holds another type, so
            // every section is required: a snapshot that lacks, say, the plugins array is rejected
            // whole.
            JSONObject weightsJson = json.getJSONObject(WEIGHTS);
            for (Iterator<String> keys = weightsJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                weights.put(key, weightsJson.getLong(key));
            }
            Set<Long> excluded = new HashSet<>();
            JSONArray excludedJson = json.getJSONArray(EXCLUDED);
            for (int i = 0; i < excludedJson.length(); i++) {
                // The HashSet drops repeated ids, so a stored array of [4, 4, 7] gives a set of
                // two.
                excluded.add(excludedJson.getLong(i));
            }
            Set<String> plugins = new HashSet<>();
            JSONArray pluginsJson = json.getJSONArray(PLUGINS);
            for (int i = 0; i < pluginsJson.length(); i++) {
                plugins.add(pluginsJson.getString(i));
            }
            // Arguments are evaluated left to right, so a bad state section stops parsing before
            // the variables are read, and either way the whole snapshot is discarded.
            return new StateSnapshot(
                    SpecState.fromJson(json.getJSONObject(STATE), context),
                    readVariables(json.getJSONObject(VARIABLES), context),
                    readVariables(json.getJSONObject(IMPLICIT), context),
                    weights,
                    excluded,
                    plugins,
                    RuleSet.listFromJson(json.getJSONArray(METRICS)));
        } catch (JSONException | ConfigException e) {
            Logger.error(TAG, "stored snapshot unreadable", e);
            return null;
        }
    }

    /**
     * Maps each key to its parsed node but keeps only FlaggedValue nodes. Any other kind is
     * skipped without logging, so the map can have fewer entries than the JSON object.
     */
    private static Map<String, FlaggedValue> readVariables(JSONObject json, ParseContext context) throws JSONException {
        Map<String, FlaggedValue> variables = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            ConfigNode node = ConfigNode.fromJson(json.getJSONObject(key), context);
            if (node instanceof FlaggedValue) {
                variables.put(key, (FlaggedValue) node);
            }
        }
        return variables;
    }
}
