package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conditional visual change: its rule set applies when any of the "any" rules holds, or all of the "all"
 * rules hold.
 */
class Condition implements Node {

    private static final String ANY_KEY = "any";
    private static final String ALL_KEY = "all";
    private static final String RULE_SET_KEY = "ruleSet";

    private final AudienceFilter anyRules;
    private final AudienceFilter allRules;
    private final RuleSet ruleSet;

    Condition(AudienceFilter anyRules, AudienceFilter allRules, RuleSet ruleSet) {
        this.anyRules = anyRules;
        this.allRules = allRules;
        this.ruleSet = ruleSet;
    }

    static Condition fromJson(JSONObject json, ParseContext context) throws JSONException {
        return new Condition(
                new AudienceFilter(ANY_KEY, AudienceFilter.readRules(json, ANY_KEY, context)),
                new AudienceFilter(ALL_KEY, AudienceFilter.readRules(json, ALL_KEY, context)),
                RuleSet.fromJson(json.getJSONObject(RULE_SET_KEY)));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        anyRules.writeTo(json);
        allRules.writeTo(json);
        json.put(RULE_SET_KEY, ruleSet.toJson());
        return json;
    }

    /**
     * Rules of which one suffices (empty when none).
     */
    List<TargetingRule> getAnyRules() {
        return anyRules.getRules();
    }

    /**
     * Rules that must all hold (empty when none).
     */
    List<TargetingRule> getAllRules() {
        return allRules.getRules();
    }

    RuleSet getRuleSet() {
        return ruleSet;
    }

    @Override
    public boolean accept(ItemMatcher matcher) {
        return matcher.matches(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.<Node>emptyList();
    }
}
