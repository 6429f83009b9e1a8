/*
 * Pairs an experiment id with the variant id to force, together with the targeting and audience
 * rules that select which users get it, and converts it to and from JSON. Both rule sets read and
 * write their fields in the same JSON object as the two ids. The node has no children in a tree
 * walk.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forces one variant of an experiment for the users its targeting rules select.
 */
class VariantOverride implements Node, Describable {

    private static final String EXPERIMENT_KEY = "experimentId";
    private static final String VARIANT_KEY = "variantId";

    private final long experimentId;
    private final long variantId;
    private final AudienceFilter targeting;
    private final Audience audience;

    VariantOverride(long experimentId, long variantId, AudienceFilter targeting, Audience audience) {
        this.experimentId = experimentId;
        this.variantId = variantId;
        this.targeting = targeting;
        this.audience = audience;
    }

    static VariantOverride fromJson(JSONObject json, ParseContext context) throws JSONException {
        // Both ids are required: getLong throws JSONException when either is missing. The filter
        // and the audience parse from this same object, not from a nested one.
        return new VariantOverride(json.getLong(EXPERIMENT_KEY), json.getLong(VARIANT_KEY),
                AudienceFilter.fromJson(json, context), Audience.fromJson(json, context));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(EXPERIMENT_KEY, experimentId);
        json.put(VARIANT_KEY, variantId);
        // The targeting and audience write their own keys into this object next to the ids,
        // mirroring how fromJson reads them.
        targeting.writeTo(json);
        audience.writeTo(json);
        return json;
    }

    long getExperimentId() {
        return experimentId;
    }

    long getVariantId() {
        return variantId;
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
        // It is a leaf: matchers see it through accept, but walks go no further.
        return Collections.<Node>emptyList();
    }
}
