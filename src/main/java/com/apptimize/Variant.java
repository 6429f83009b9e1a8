/*
 * Holds one parsed variant and converts it to and from JSON. fromJson parses each entry of the
 * nodes and runtime arrays through ConfigNode and RuntimeTarget with the same ParseContext, then
 * builds a Variant whose lists cannot be modified. toJson writes the same keys back. getChildren
 * exposes the nodes followed by the runtime targets, so a tree walk through ItemMatcher reaches
 * both.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of an experiment: its id and name, its share of the allocation, the config nodes (variables,
 * code blocks, visual changes) it sets, and the run-time targets that limit it.
 */
class Variant implements Node {

    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String WEIGHT_KEY = "weight";
    private static final String NODES_KEY = "nodes";
    private static final String RUNTIME_KEY = "runtime";

    private final long id;
    private final String name;
    private final int weight;
    private final List<ConfigNode> nodes;
    private final List<RuntimeTarget> runtimeTargets;

    Variant(long id, String name, int weight, List<ConfigNode> nodes, List<RuntimeTarget> runtimeTargets) {
        this.id = id;
        this.name = name;
        this.weight = weight;
        // The lists are copied and then wrapped as unmodifiable, so later changes to the caller's
        // lists do not reach the variant and getNodes can hand out its list directly.
        this.nodes = Collections.unmodifiableList(new ArrayList<ConfigNode>(nodes));
        this.runtimeTargets = Collections.unmodifiableList(new ArrayList<RuntimeTarget>(runtimeTargets));
    }

    static Variant fromJson(JSONObject json, ParseContext context) throws JSONException {
        List<ConfigNode> nodes = new ArrayList<ConfigNode>();
        // A missing nodes or runtime array gives an empty list rather than an error.
        JSONArray nodesJson = json.optJSONArray(NODES_KEY);
        if (nodesJson != null) {
            for (int i = 0; i < nodesJson.length(); i++) {
                nodes.add(ConfigNode.fromJson(nodesJson.getJSONObject(i), context));
            }
        }
        List<RuntimeTarget> runtimeTargets = new ArrayList<RuntimeTarget>();
        JSONArray runtimeJson = json.optJSONArray(RUNTIME_KEY);
        if (runtimeJson != null) {
            for (int i = 0; i < runtimeJson.length(); i++) {
                runtimeTargets.add(RuntimeTarget.fromJson(runtimeJson.getJSONObject(i), context));
            }
        }
        // The name defaults to null and the weight to 0. getLong throws JSONException when the id
        // is missing or not a number, and the whole parse then fails.
        return new Variant(json.getLong(ID_KEY), json.optString(NAME_KEY, null), json.optInt(WEIGHT_KEY, 0),
                nodes, runtimeTargets);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID_KEY, id);
        if (name != null) {
            json.put(NAME_KEY, name);
        }
        json.put(WEIGHT_KEY, weight);
        JSONArray nodesJson = new JSONArray();
        for (ConfigNode node : nodes) {
            nodesJson.put(node.toJson());
        }
        json.put(NODES_KEY, nodesJson);
        // Runtime targets are written only when there are some, which fromJson reads back as an
        // empty list. Nodes are always written, even as an empty array.
        if (!runtimeTargets.isEmpty()) {
            JSONArray runtimeJson = new JSONArray();
            for (RuntimeTarget target : runtimeTargets) {
                runtimeJson.put(target.toJson());
            }
            json.put(RUNTIME_KEY, runtimeJson);
        }
        return json;
    }

    long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    /**
     * Share of the experiment's users that get this variant, relative to the other variants' weights.
     */
    int getWeight() {
        return weight;
    }

    List<ConfigNode> getNodes() {
        return nodes;
    }

    @Override
    public boolean accept(ItemMatcher matcher) {
        return matcher.matches(this);
    }

    @Override
    public List<Node> getChildren() {
        // Nodes come first, then runtime targets, in a fresh list that cannot be modified.
        List<Node> children = new ArrayList<Node>(nodes);
        children.addAll(runtimeTargets);
        return Collections.unmodifiableList(children);
    }
}
