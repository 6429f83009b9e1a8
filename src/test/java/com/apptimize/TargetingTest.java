package com.apptimize;

import static com.apptimize.ExperimentsTest.L;
import static com.apptimize.ExperimentsTest.rule;
import static com.apptimize.Operator.*;
import static org.junit.Assert.*;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.apptimize.stubs.StubServer;

/**
 * Targeting rules against the started session's settings: parsing, three-valued evaluation, filtering, and
 * every operator kind.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetingTest {

    StubServer server;
    SessionCore core;
    ParseContext ctx;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        core = SdkTestSupport.start(server).getCore();
        ctx = ExperimentsTest.get(ExperimentsTest.<Object>get(core, "stateManager"), "sdk");
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    SessionSettings withPlan(Object plan) {
        core.setAttributes(Collections.singletonMap("plan", plan));
        return core.getSessionSettings();
    }

    TargetingRule plan(Operator op, Object value) throws Exception {
        return rule(op, new CustomAttribute("plan", ctx), value);
    }

    @Test
    public void rulesAgainstTheSession() throws Exception {
        // Read: no keys give a rule of unknown operator (undetermined); any "" key names all five targets at once.
        TargetingRule unknown = TargetingRule.fromJson(new JSONObject("{}"), ctx);
        assertNull(unknown.evaluate(withPlan("gold")));
        assertEquals("UNKNOWN", unknown.toJson().getString(""));
        assertThrows(JSONException.class, () -> TargetingRule.fromJson(new JSONObject("{\"\":\"EQUALS\"}"), ctx));

        // A CustomAttribute names an attribute of the session: true, false, or undetermined when missing.
        TargetingRule gold = plan(EQUALS, "gold");
        TargetingRule free = plan(EQUALS, "free");
        SessionSettings settings = withPlan("gold");
        assertEquals(Boolean.TRUE, gold.evaluate(settings));
        assertEquals(Boolean.FALSE, free.evaluate(settings));
        int missing = ctx.getEventReporter().count(Event.ATTRIBUTE_NOT_FOUND);
        assertNull(gold.evaluate(withPlan(null)));
        assertEquals(missing + 1, ctx.getEventReporter().count(Event.ATTRIBUTE_NOT_FOUND));

        List<TargetingRule> rules = L(gold, free, unknown);
        assertEquals(Collections.singleton(gold), TargetingRule.filterMatching(rules, settings));
        assertEquals(new HashSet<>(L(free, unknown)), TargetingRule.filterNotMatching(rules, settings));
        // Rules with a target and a value carry the session's value (written under "").
        JSONArray withValues = TargetingRule.toJsonArrayFor(rules, settings);
        assertEquals(2, withValues.length());
        assertEquals("gold", withValues.getJSONObject(1).get(""));
        // A rule without a target is written without a value.
        assertEquals(3, TargetingRule.toJsonArrayFor(L(gold, free, unknown, rule(EQUALS, null, "gold")), settings).length());

        // Resource keys: none for attribute rules, nor for a child that could not be read (null); a key target with no
        // template in the SDK config fails.
        assertTrue(rule(AND, null, L(gold, null)).getKeys(settings).isEmpty());
        assertThrows(ConfigException.class, () -> rule(EQUALS, new KeyTarget("images"), "x").getKeys(settings));

        // RuleSet: items are the keys other than "", its conditions the array under "".
        RuleSet set = RuleSet.fromJson(new JSONObject("{\"\":[{\"a\":1}],\"color\":\"red\"}"));
        assertEquals("color", set.items.get(0).getKey());
        assertEquals(1, set.conditions.size());
        RuleSet back = RuleSet.listFromJson(RuleSet.listToJson(L(set))).get(0);
        assertEquals(set.conditions, back.conditions);
        assertEquals(2, RuleSet.mergeItems(L(set, back)).size());
    }

    @Test
    public void evaluateEachOperatorKind() throws Exception {
        SessionSettings gold = withPlan("gold");
        SessionSettings five = withPlan(5);
        Map<String, Set<String>> tagsNone = new HashMap<>();
        // Scalars: text ignores case, numbers compare by value, text that reads as a number too.
        assertEquals(true, plan(EQUALS, "GOLD").evaluate(gold));
        assertEquals(false, plan(NOT_EQUALS, "gold").evaluate(gold));
        assertEquals(true, plan(MATCHES_REGEX, "g.*").evaluate(gold));
        assertEquals(false, plan(NOT_MATCHES_REGEX, "g.*").evaluate(gold));
        assertNull(plan(MATCHES_REGEX, "(").evaluate(gold));
        assertNull(plan(GREATER_THAN, "a").evaluate(gold));
        assertEquals(true, plan(GREATER_THAN, 4).evaluate(five));
        assertEquals(true, plan(GREATER_THAN_OR_EQUAL, "5").evaluate(five));
        assertEquals(false, plan(LESS_THAN, 5).evaluate(five));
        assertEquals(true, plan(LESS_THAN_OR_EQUAL, 5.0).evaluate(five));
        assertEquals(true, plan(IS_TRUE, null).evaluate(withPlan(true)));
        assertNull(plan(EQUALS, null).evaluate(gold));
        // Versions compare by their number parts; with the empty version pattern no part reads: undetermined.
        assertNull(rule(GREATER_THAN, new ValueTarget("v"), "1.2.9").evaluate(new SessionSettings(null, gold.getAttributes(),
                Collections.<String, Object>singletonMap("v", "1.2.10"), gold.getFlags(), L(), tagsNone, SdkConfig.DEFAULT, -1)));

        // Lists: a match wins over an unknown element; no match with an unknown element is undetermined.
        assertEquals(true, plan(IN_LIST, L("free", "gold")).evaluate(gold));
        assertEquals(false, plan(NOT_IN_LIST, L(null, "gold")).evaluate(gold));
        assertNull(plan(IN_LIST, L(null, "free")).evaluate(gold));
        assertEquals(true, plan(IN_LIST, L(3, 5)).evaluate(five));

        // Sets: a tag set of the session that shares a tag; maps: an entry holding every pair.
        Map<String, Set<String>> tags = Collections.singletonMap("tags", (Set<String>) new HashSet<>(L("a", "b")));
        SessionSettings tagged = gold.withTagSets(tags);
        assertEquals(true, rule(INTERSECTS, new ListTarget("tags"), new HashSet<>(L("b", "c"))).evaluate(tagged));
        assertEquals(false, rule(INTERSECTS, new ListTarget("tags"), new HashSet<>(L("c"))).evaluate(tagged));
        Map<String, Object> entry = new HashMap<>();
        entry.put("screen", "cart");
        entry.put("n", "2");
        SessionSettings sampled = gold.withSamples(L(entry));
        assertEquals(true, rule(CONTAINS_MATCHING_MAP, new ListTarget("screen"),
                Collections.singletonMap("screen", "cart")).evaluate(sampled));
        assertEquals(false, rule(CONTAINS_MATCHING_MAP, new ListTarget("screen"),
                Collections.singletonMap("screen", "home")).evaluate(sampled));

        // Combinations are three-valued.
        TargetingRule yes = plan(EQUALS, "gold");
        TargetingRule no = plan(EQUALS, "free");
        TargetingRule maybe = plan(EQUALS, null);
        assertNull(rule(AND, null, L(yes, maybe)).evaluate(gold));
        assertEquals(false, rule(AND, null, L(maybe, no)).evaluate(gold));
        assertEquals(true, rule(OR, null, L(maybe, yes)).evaluate(gold));
        assertNull(rule(OR, null, L(no, maybe)).evaluate(gold));
        assertEquals(false, rule(NOT, null, L(yes)).evaluate(gold));
        assertNull(rule(NOT, null, L(maybe)).evaluate(gold));
        assertNull(rule(NOT, null, L(yes, no)).evaluate(gold));
        assertEquals(true, rule(IS_UNDETERMINED, null, L(maybe)).evaluate(gold));
        assertEquals(true, rule(IS_DETERMINED, null, L(no)).evaluate(gold));

        // Lookups ask the session's value source by name; operator names are known or not.
        assertEquals(false, rule(IS_NULL, null, "userId").evaluate(gold));
        assertEquals(true, rule(IS_NOT_NULL, null, "userId").evaluate(gold));
        assertEquals(false, rule(EXISTS, null, "nope").evaluate(gold));
        assertEquals(true, rule(NOT_EXISTS, null, "nope").evaluate(gold));
        assertEquals(true, rule(IS_KNOWN_OPERATOR, null, "OR").evaluate(gold));
        assertEquals(true, rule(IS_UNKNOWN_OPERATOR, null, "XOR").evaluate(gold));
        assertEquals(true, rule(IS_NULL, null, null).evaluate(gold));

        // An unknown operator, or a value rule without a target: undetermined.
        assertNull(rule(UNKNOWN, null, "x").evaluate(gold));
        assertNull(rule(EQUALS, null, "x").evaluate(gold));
    }
}
