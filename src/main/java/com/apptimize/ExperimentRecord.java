package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK keeps about one experiment the user is (or was) in: the experiment, the metric values recorded
 * for it, and whether it has been removed.
 */
class ExperimentRecord {

    private static final String METRICS_KEY = "metrics";
    private static final String REMOVED_KEY = "removed";

    final BaseExperiment experiment;
    final Metrics metrics;
    private volatile boolean removed;

    ExperimentRecord(BaseExperiment experiment) {
        this(experiment, new Metrics(), false);
    }

    ExperimentRecord(BaseExperiment experiment, Metrics metrics, boolean removed) {
        this.experiment = experiment;
        this.metrics = metrics;
        this.removed = removed;
    }

    /**
     * Reads a record as {@link #toJson} writes it; fails when the metrics are missing (a bare experiment
     * object).
     *
     * @param context the SDK context the record is read for
     */
    static ExperimentRecord fromJson(JSONObject json, ParseContext context) throws JSONException {
        BaseExperiment experiment = BaseExperiment.fromJson(json);
        Metrics metrics = Metrics.fromJson(json.getJSONObject(METRICS_KEY));
        return new ExperimentRecord(experiment, metrics, json.optBoolean(REMOVED_KEY, false));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        experiment.writeTo(json);
        json.put(METRICS_KEY, metrics.toJson());
        if (removed) {
            json.put(REMOVED_KEY, true);
        }
        return json;
    }

    /**
     * Marks the experiment as no longer running for this user.
     */
    void markRemoved() {
        removed = true;
    }

    boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return experiment + (removed ? " (removed) " : " ") + metrics;
    }

    /**
     * Named metric values of one experiment.
     */
    static final class Metrics {
        private final Map<String, Double> values = new HashMap<String, Double>();

        /**
         * Adds to the metric (a missing metric counts as 0).
         */
        synchronized void addValue(String metric, double value) {
            Double old = values.get(metric);
            values.put(metric, old == null ? value : old + value);
        }

        /**
         * Replaces the metric's value.
         */
        synchronized void setValue(String metric, double value) {
            values.put(metric, value);
        }

        synchronized Metrics copy() {
            Metrics copy = new Metrics();
            copy.values.putAll(values);
            return copy;
        }

        static Metrics fromJson(JSONObject json) throws JSONException {
            Metrics metrics = new Metrics();
            Iterator<String> names = json.keys();
            while (names.hasNext()) {
                String name = names.next();
                metrics.values.put(name, json.getDouble(name));
            }
            return metrics;
        }

        synchronized JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Double> entry : values.entrySet()) {
                json.put(entry.getKey(), entry.getValue().doubleValue());
            }
            return json;
        }

        @Override
        public synchronized String toString() {
            return values.toString();
        }
    }
}
