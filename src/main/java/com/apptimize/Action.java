/*
 * Holds one experiment parsed from config JSON: a numeric id, an optional name, targeting and
 * audience rules, and a read-only list of variants. fromJson and toJson mirror each other: the id
 * is required, the name and variants are optional, and AudienceFilter and Audience read and write
 * their own keys on the same top-level object. As a Node, the action exposes its rules and treats
 * its variants as children, and accept passes it to an ItemMatcher so a walk over the tree can
 * test each node.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment of a config: its id and name, who it targets, and the variants it allocates users to.
 */
class Action implements Node, Describable {

    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String VARIANTS_KEY = "variants";

    private final long id;
    private final String name;
    private final AudienceFilter targeting;
    private final Audience audience;
    private final List<Variant> variants;

    Action(long id, String name, AudienceFilter targeting, Audience audience, List<Variant> variants) {
        this.id = id;
        this.name = name;
        this.targeting = targeting;
        this.audience = audience;
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // reach this action.
        this.variants = Collections.unmodifiableList(new ArrayList<Variant>(variants));
    }

    static Action fromJson(JSONObject json, ParseContext context) throws JSONException {
        List<Variant> variants = new ArrayList<Variant>();
        // A missing variants key gives an empty list instead of an error, but an element that is
        // not an object makes getJSONObject throw JSONException.
        JSONArray array = json.optJSONArray(VARIANTS_KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                variants.add(Variant.fromJson(array.getJSONObject(i), context));
            }
        }
        // getLong throws when id is absent; the null fallback leaves name null when its key is
        // missing, and toJson then leaves the key out.
        return new Action(json.getLong(ID_KEY), json.optString(NAME_KEY, null),
                AudienceFilter.fromJson(json, context), Audience.fromJson(json, context), variants);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID_KEY, id);
        if (name != null) {
            json.put(NAME_KEY, name);
        }
        targeting.writeTo(json);
        audience.writeTo(json);
        JSONArray array = new JSONArray();
        for (Variant variant : variants) {
            array.put(variant.toJson());
        }
        // variants is always written, even when empty, so an action read without a variants key
        // comes back out with "variants": [].
        json.put(VARIANTS_KEY, array);
        return json;
    }

    long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    List<Variant> getVariants() {
        return variants;
    }

    @Override
    public List<TargetingRule> getTargets() {
        return targeting.getRules();
    }

    @Override
    public List<TargetingRule> getAudiences() {
        return audience.getRules();
    }

    @Override
    public boolean accept(ItemMatcher matcher) {
        return matcher.matches(this);
    }

    @Override
    public List<Node> getChildren() {
        // Returns a read-only view typed as Node over the already read-only variant list, without
        // copying it.
        return Collections.<Node>unmodifiableList(variants);
    }
}
