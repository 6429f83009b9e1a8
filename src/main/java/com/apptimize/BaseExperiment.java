package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The identity of an experiment: its id and name. {@link #key} is the id as text, the key under which the
 * experiment is filed in a JSON dictionary.
 */
class BaseExperiment {

    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";

    private final long id;
    private final String name;
    final String key;

    BaseExperiment(long id, String name) {
        this.id = id;
        this.name = name;
        this.key = String.valueOf(id);
    }

    /**
     * Reads the id and name stored in an experiment's JSON object (other keys are ignored).
     */
    static BaseExperiment fromJson(JSONObject json) throws JSONException {
        return new BaseExperiment(json.getLong(ID_KEY), json.optString(NAME_KEY, null));
    }

    /**
     * Writes the id and name into an experiment's JSON object.
     */
    void writeTo(JSONObject json) throws JSONException {
        json.put(ID_KEY, id);
        if (name != null) {
            json.put(NAME_KEY, name);
        }
    }

    long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    @Override
    public String toString() {
        return key + ":" + name;
    }
}
