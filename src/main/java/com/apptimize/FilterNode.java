package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node that carries a rule set (a visual change); it hands the set to {@link #collectFilters}.
 */
public class FilterNode extends ConfigNode {

    private final RuleSet ruleSet;

    FilterNode(final RuleSet ruleSet, final AudienceFilter targeting, final Audience audience) {
        super(targeting, audience);
        this.ruleSet = ruleSet;
    }

    @Override
    public String getTypeName() {
        return keys[12];
    }

    @Override
    public void collectFilters(final List<RuleSet> filters) {
        filters.add(ruleSet);
    }

    @Override
    protected void writeFields(final JSONObject ret) throws JSONException {
        ruleSet.writeJson(ret);
    }
}
