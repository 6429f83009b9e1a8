package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One config node of a previewed experiment, for the dashboard: the variant's id, the node, and its targeting rules
 * that match and that don't match this session, each with the value it resolved to.
 */
class FlagJson extends JSONObject {
    final EventDispatcher dispatcher;

    FlagJson(EventDispatcher dispatcher, Long id, Flag flag, SessionSettings settings) throws JSONException {
        super();
        this.dispatcher = dispatcher;
        ConfigNode node = flag.getNode();
        List<TargetingRule> targets = node.getTargets();
        this.put("id", id);
        this.put("node", node.toJson());
        this.put("matching", TargetingRule.toJsonArrayFor(TargetingRule.filterMatching(targets, settings), settings));
        this.put("notMatching", TargetingRule.toJsonArrayFor(TargetingRule.filterNotMatching(targets, settings), settings));
    }
}
