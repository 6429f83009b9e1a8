/*
 * Pairs an audience filter with an audience, both parsed from one JSON object and written back
 * into one fresh object. Their rule lists are exposed to matchers as a leaf node.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rules checked while the app runs (not at allocation) that limit where a variant applies.
 */
class RuntimeTarget implements Node, Describable {

    private final AudienceFilter targeting;
    private final Audience audience;

    RuntimeTarget(AudienceFilter targeting, Audience audience) {
        this.targeting = targeting;
        this.audience = audience;
    }

    /**
     * Both parsers read the same object, so the keys of the targeting and the audience share one
     * namespace.
     */
    static RuntimeTarget fromJson(JSONObject json, ParseContext context) throws JSONException {
        return new RuntimeTarget(AudienceFilter.fromJson(json, context), Audience.fromJson(json, context));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Both write into the same object, mirroring how fromJson reads them.
        targeting.writeTo(json);
        audience.writeTo(json);
        return json;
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

    /**
     * A leaf: no child nodes, so a traversal stops here.
     */
    @Override
    public List<Node> getChildren() {
        return Collections.<Node>emptyList();
    }
}
