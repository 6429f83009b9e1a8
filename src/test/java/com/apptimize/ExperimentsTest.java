/*
 * Drives the experiment engine end to end under Robolectric. Each test starts a session against a
 * stub server and pulls out, by reflection, the session core, its state manager and the parse
 * context the state manager holds. The tests then push config parsing, allocation, override
 * previews, rollout staging and per-experiment metrics through those objects. The helpers build
 * model objects straight through their constructors, private ones included, so specs are assembled
 * in code rather than parsed from JSON. Work that sendEvent, applyEvents and applyResult post to
 * the main looper is flushed with idle() before any assertion reads the result.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.apptimize.stubs.StubServer;

/**
 * Experiments from the start: config nodes, the experiment model, allocation, override mode, rollout and
 * per-experiment metrics. The string tables are empty, so every JSON key of the tables is "".
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {

    /**
     * These fields are rebuilt by start before every test, so each test gets a fresh server,
     * session and state manager.
     */
    StubServer server;
    ApptimizeSession session;
    SessionCore core;
    StateManager sm;
    ParseContext ctx;

    @Before
    public void start() throws Exception {
        // The stub server must exist first because SdkTestSupport.start connects the new session
        // to it.
        server = new StubServer();
        session = SdkTestSupport.start(server);
        core = session.getCore();
        // The names "stateManager" and "sdk" are private field names read through get. Taking ctx
        // from the state manager means the specs the tests parse share the engine's own context.
        sm = get(core, "stateManager");
        ctx = get(sm, "sdk");
    }

    @After
    public void stop() throws Exception {
        // Closes the stub server after every test, including failed ones.
        server.close();
    }

    // ---------------- helpers ----------------

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception {
        // Walks from the runtime class up through its superclasses, so a private field declared in
        // a parent is still found. The loop has no exit test: it ends by returning the value, or
        // by rethrowing NoSuchFieldException once a class with no superclass has been searched.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Builds through the class's own constructor with this many parameters (private ones included). */
    static <T> T make(Class<T> type, Object... args) throws Exception {
        // Takes the first declared constructor whose parameter count equals args.length. Argument
        // types are not compared, so arguments that do not fit fail inside newInstance rather than
        // here.
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == args.length) {
                constructor.setAccessible(true);
                return type.cast(constructor.newInstance(args));
            }
        }
        // Fails the test, naming the type, when no constructor takes that many parameters.
        throw new AssertionError(type);
    }

    @SafeVarargs
    static <T> List<T> L(T... items) {
        // Copies into an ArrayList, so the result can grow and compares equal to any other List
        // with the same elements.
        return new ArrayList<>(Arrays.asList(items));
    }

    static ExperimentSpec spec(int weight, List<Action> actions, List<Condition> conditions, List<VariantOverride> overrides)
            throws Exception {
        // Uses the 11-parameter constructor. Everything before actions is fixed except weight; the
        // later tests vary weight (1 versus 2) to force the engine to allocate again.
        return make(ExperimentSpec.class, 4, "spec", weight, L(), L("main"), new AudienceFilter("targeting", null),
                new Audience(null), actions, L(new EventSpec("goal")), conditions, overrides);
    }

    static Action action(long id, TargetingRule target, Variant... variants) {
        // A null target gives a filter with a null rule list, and any other target gives a
        // one-rule list. The name "exp" + id is the name that getTestInfos and
        // getInstantUpdateInfos report later.
        return new Action(id, "exp" + id, new AudienceFilter("targeting", target == null ? null : L(target)),
                new Audience(null), Arrays.asList(variants));
    }

    static Variant variant(long id, int weight, ConfigNode... nodes) {
        // The variant's weight decides allocation. In goldSpec, variant 11 has weight 0 and
        // variant 12 has weight 1, so every allocation lands on 12.
        return new Variant(id, "v" + id, weight, Arrays.asList(nodes), Collections.<RuntimeTarget>emptyList());
    }

    // a config element without targeting or audience rules, as one read without them
    static final AudienceFilter ANY = new AudienceFilter("", null);
    static final Audience ANYONE = new Audience(null);

    static StringNode str(String name, String value) {
        // Its full key joins value and name: str("color", "blue") has the key "bluecolor", which
        // is the key the snapshot's variable maps use.
        return new StringNode(name, value, true, ANY, ANYONE);
    }

    static TargetingRule rule(Operator op, BaseAttribute target, Object value) throws Exception {
        // The rule type comes from the operator, and the last constructor argument is left null.
        return make(TargetingRule.class, TargetingRule.typeOf(op), target, op, value, null);
    }

    static ExperimentRecord record(long id) {
        // A fresh record wrapping a bare experiment that has only an id and the name "exp" + id.
        return ExperimentBuilder.build(new BaseExperiment(id, "exp" + id));
    }

    static Map<Long, ExperimentRecord> byId(ExperimentRecord... records) {
        // Keys each record by its experiment id; a repeated id keeps the last record given.
        Map<Long, ExperimentRecord> map = new HashMap<>();
        for (ExperimentRecord r : records) {
            map.put(r.experiment.getId(), r);
        }
        return map;
    }

    static void idle() {
        // Runs every task queued on the main looper, so posted allocation and listener work
        // finishes before the next line runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The default is "red". After allocation, session.getVariable returns the allocated value,
     * which is what the tests compare.
     */
    final ApptimizeVar<String> color = new ApptimizeVar<>("color", ApptimizeVar.STRING_TYPE, "red", null);

    /**
     * runTest("checkout", test) calls the method named by the allocated "checkout" value, and ran
     * records which one was called.
     */
    public static class Checkout extends ApptimizeTest {
        String ran;

        public void baseline() {
            ran = "baseline";
        }

        public void fastPath() {
            ran = "fastPath";
        }
    }

    /**
     * Two experiments: 1 targets plan "gold" (weights send everyone to variant 12), 2 targets plan "free".
     * Variant 12 also holds a node that could not be read (no type): it stops none of the others.
     */
    ExperimentSpec goldSpec(int weight, String colorValue, RuleSet change) throws Exception {
        // The tests set plan to "gold", so only action 1 matches and action 2 stays unallocated.
        // colorValue lets each call be told apart by what getVariable returns.
        return spec(weight, L(
                action(1, rule(Operator.EQUALS, new CustomAttribute("plan", ctx), "gold"),
                        variant(11, 0, str("checkout", "slowPath")),
                        variant(12, 1, str("checkout", "fastPath"), str("color", colorValue), new FilterNode(change, ANY, ANYONE),
                                ConfigNode.fromJson(new JSONObject("{\"w\":1}"), ctx))),
                action(2, rule(Operator.EQUALS, new CustomAttribute("plan", ctx), "free"),
                        variant(21, 1, str("color", "green")))), L(), L());
    }

    // ---------------- jobs ----------------

    @Test
    public void configNodesReadWriteAndRestore() throws Exception {
        // The type key is "": a node of type "" is the one kind ConfigNode.fromJson can name (a StringNode).
        assertTrue(ConfigNode.fromJson(new JSONObject("{\"\":\"\"}"), ctx) instanceof StringNode);
        // Unknown type, and no type at all: a FallbackNode that writes its raw JSON back unchanged.
        JSONObject odd = new JSONObject("{\"\":\"Gadget\",\"x\":1}");
        // The type name "Gadget" is kept even though no node kind matches it.
        ConfigNode fallback = ConfigNode.fromJson(odd, ctx);
        assertTrue(fallback instanceof FallbackNode);
        assertEquals("Gadget", fallback.getTypeName());
        assertEquals(odd.toString(), fallback.toJson().toString());
        assertTrue(ConfigNode.fromJson(new JSONObject("{\"x\":1}"), ctx) instanceof FallbackNode);

        // Each value kind writes itself and reads back through its own fromJson.
        FlaggedValue[] kinds = {
                new NumberNode("n", 2.5, false, ANY, ANYONE),
                new BooleanNode("b", true, false, ANY, ANYONE),
                new ListNode("l", L((Object) 1, "a"), false, ANY, ANYONE),
                new ObjectNode("o", Collections.singletonMap("k", (Object) "v"), false, ANY, ANYONE),
                new ArrayNode("a", ArrayWrapper.fromJson(new JSONArray("[[1,\"a\"],[2]]")), false, ANY, ANYONE),
                new NullNode("z", false, ANY, ANYONE)};
        // Each class's static fromJson is invoked reflectively with a null receiver and a null
        // filter and audience. A round trip counts as good when the full key and the payload both
        // survive.
        for (FlaggedValue node : kinds) {
            Method read = node.getClass().getDeclaredMethod("fromJson", JSONObject.class, AudienceFilter.class, Audience.class);
            FlaggedValue back = (FlaggedValue) read.invoke(null, node.toJson(), null, null);
            assertEquals(node.getFullKey(), back.getFullKey());
            assertEquals(node.getPayload(), back.getPayload());
        }
        // The ArrayNode payload comes back as nested lists: [[1,"a"],[2]] becomes L(L(1,"a"),
        // L(2)).
        assertEquals(L(L((Object) 1, "a"), L((Object) 2)), kinds[4].getPayload());
        // A non-numeric value under "value" fails parsing instead of yielding a node.
        assertThrows(JSONException.class, () -> NumberNode.fromJson(new JSONObject("{\"\":\"n\",\"value\":\"x\"}"), null, null));

        // Keys: joined parts; a key that cannot be split is shown unchanged.
        assertEquals("abc", ConfigNode.joinKey("a", "b", "c"));
        // Null parts are skipped, not written as "null".
        assertEquals("ac", ConfigNode.joinKey("a", null, "c"));
        assertEquals("x", ConfigNode.formatKeyName("x"));
        StringNode keyed = str("color", "blue");
        assertEquals("bluecolor", keyed.getFullKey());
        assertEquals("blue", keyed.getValue());

        // StateManager's save and restore of variables: a node readable from its JSON comes back; one whose
        // written keys collide on "" reads as an unknown type and is dropped.
        Map<String, FlaggedValue> variables = new HashMap<>();
        // str("", "") is the node whose written JSON reads back as a StringNode, so it is the one
        // entry that survives the restore.
        variables.put("kept", str("", ""));
        variables.put("lost", keyed);
        // Both methods are private, hence setAccessible. save is static and is invoked with a null
        // receiver; restore runs on sm.
        Method save = StateManager.class.getDeclaredMethod("serializeMaps", Map.class);
        Method restore = StateManager.class.getDeclaredMethod("deserializeMaps", Map.class);
        save.setAccessible(true);
        restore.setAccessible(true);
        // The output of save is fed straight into restore, just as a stored state would be
        // reloaded.
        Map<?, ?> back = (Map<?, ?>) restore.invoke(sm, save.invoke(null, variables));
        assertEquals(Collections.singleton("kept"), back.keySet());
        assertTrue(back.get("kept") instanceof StringNode);
    }

    @Test
    public void experimentModelWalksItsTree() throws Exception {
        // Malformed specs: a wrong kind is a ConfigException, a missing part a JSONException.
        assertThrows(ConfigException.class, () -> ExperimentSpec.fromJson(new JSONObject("{\"\":3}"), ctx));
        assertThrows(JSONException.class, () -> ExperimentSpec.fromJson(new JSONObject("{\"\":4}"), ctx));

        RuleSet change = RuleSet.fromJson(new JSONObject("{\"\":[],\"color\":\"red\"}"));
        RuleSet conditional = RuleSet.fromJson(new JSONObject("{\"\":[],\"size\":2}"));
        ExperimentSpec spec = spec(3, L(
                        action(1, null, variant(11, 1, str("a", "b")), variant(12, 1, new FilterNode(change, ANY, ANYONE))),
                        action(2, null, variant(21, 1))),
                L(new Condition(new AudienceFilter("any", null), new AudienceFilter("all", null), conditional)),
                L(new VariantOverride(1, 12, new AudienceFilter("targeting", null), new Audience(null))));

        // findById searches the variants of every action, not only the first.
        assertEquals(12, spec.findById(12).getId());
        assertNull(spec.findById(99));
        List<Long> variantIds = new ArrayList<>();
        for (Variant v : spec.collectVariants()) {
            variantIds.add(v.getId());
        }
        // Variants are collected in action order, then in variant order within each action.
        assertEquals(L(11L, 12L, 21L), variantIds);
        List<Flag> flags = spec.collectFlags();
        // Two flags: the StringNode of variant 11 and the FilterNode of variant 12. Variant 21 has
        // no nodes, so it adds none.
        assertEquals(2, flags.size());
        // A flag reports the id of the variant that holds its node.
        assertEquals(Long.valueOf(11), flags.get(0).getId());
        assertTrue(flags.get(1).getNode() instanceof FilterNode);
        // The rule sets come from the variants' FilterNode first, then from the condition.
        assertEquals(L(change, conditional), spec.getRuleSets());

        // accept walks every element: spec, 2 actions, 3 variants, 2 nodes, event, condition, override.
        final List<Node> seen = new ArrayList<>();
        // matchesNode records every node it is offered and returns true for each, so the count
        // covers the whole walk.
        spec.accept(new VisitorWrapper(new Pipeline.Step() {
            @Override
            boolean matchesNode(Node node) {
                seen.add(node);
                return true;
            }
        }));
        assertEquals(11, seen.size());

        // ExperimentSnapshot: records by id, version; a malformed dictionary is a JSONException.
        ExperimentRecord r1 = record(1);
        // The snapshot holds one record in both the map and the list, at version 7.
        ExperimentSnapshot snapshot = new ExperimentSnapshot(byId(r1), L(r1), 7);
        assertSame(r1, snapshot.getExperimentsById().get(1L));
        assertEquals(7, snapshot.getVersion());
        assertEquals(7, snapshot.toJson().getLong("")); // dictionary, list and version all go under "": version last
        // A snapshot built with no arguments starts at version 1.
        assertEquals(1, new ExperimentSnapshot().getVersion());
        assertThrows(JSONException.class, () -> ExperimentSnapshot.fromJson(new JSONObject("{\"\":{\"x\":{}}}"), ctx));

        // SdkConfig.
        assertTrue(SdkConfig.DEFAULT.isDefault());
        // The list under "" is read as the event names, and the other settings stay unset.
        SdkConfig read = SdkConfig.fromJson(new JSONObject("{\"\":[\"a\"]}"));
        assertEquals(L("a"), read.getEventNames());
        assertNull(read.getEventTimeout());
        assertFalse(read.isDefault());
        // Writing and reading back gives an equal config, so toJson keeps every field that equals
        // compares.
        assertEquals(read, SdkConfig.fromJson(read.toJson()));
        // Action names and categories count too: a config that changes only them is a changed config.
        SdkConfig plain = new SdkConfig(null, null, null, null, L("e"), L("a"), L(), L(), null, L());
        assertNotEquals(plain, new SdkConfig(null, null, null, null, L("e"), L("b"), L(), L(), null, L()));
        assertNotEquals(plain, new SdkConfig(null, null, null, null, L("e"), L("a"), L(), L(), null, L("c")));
        // A number under "" is read as the poll interval.
        assertEquals(Long.valueOf(5), SdkConfig.fromJson(new JSONObject("{\"\":5}")).getPollInterval());
        // An event name of "" is rejected as a ConfigException.
        assertThrows(ConfigException.class, () -> SdkConfig.fromJson(new JSONObject("{\"\":[\"\"]}")));
        assertEquals(EnumSet.of(EventType.APP_INITIALIZED), SdkConfig.DEFAULT.getEventTypes());
        assertEquals(EnumSet.of(EventType.APP_INITIALIZED), read.getEventTypes());
        assertTrue(SdkConfig.EMPTY.getEventTypes().contains(EventType.START_ACTIVITY));
    }

    @Test
    public void allocationGivesTheSessionItsAnswers() throws Exception {
        // Plan "gold" makes action 1's EQUALS rule match, and action 2's "free" rule does not.
        core.setAttributes(Collections.singletonMap("plan", (Object) "gold"));
        RuleSet change = RuleSet.fromJson(new JSONObject("{\"\":[],\"color\":\"red\"}"));
        final List<String> heard = new ArrayList<>();
        // Records the order of the callbacks. The snapshot change is reported before the result.
        sm.addCallback(new StateListener() {
            public void onResult(ExperimentSnapshot result) {
                heard.add("result " + result.getExperimentsById().keySet());
            }

            public void onStateChanged() {
            }

            public void onSnapshotChanged(StateSnapshot before, StateSnapshot after, ChangeReason reason) {
                heard.add("snapshot " + reason);
            }
        });
        final boolean[] done = {false};
        // The arguments are the spec, session id "s1", "e1", an empty prior snapshot, an empty id
        // set, false, the session settings, and a runnable called once the work is done.
        sm.sendEvent(goldSpec(1, "blue", change), "s1", "e1", new ExperimentSnapshot(), new HashSet<Long>(), false,
                core.getSessionSettings(), new BaseRunnable() {
                    public void run() {
                        done[0] = true;
                    }
                });
        // Without idle, neither the completion runnable nor the callbacks would have run yet.
        idle();
        assertTrue(done[0]);
        assertEquals(L("snapshot LOCAL", "result [1]"), heard);

        StateSnapshot snapshot = sm.getSnapshot();
        assertEquals("s1", sm.getCurrentState().getSessionId());
        // Only variant 12 is live: "fastPath" + "checkout" and "blue" + "color".
        assertEquals(new HashSet<>(L("fastPathcheckout", "bluecolor")), snapshot.getVariables().keySet());
        // The weight-0 variant 11 still shows up, as an implicit variable.
        assertTrue(snapshot.getImplicitVariables().containsKey("slowPathcheckout"));
        assertEquals(Long.valueOf(1), snapshot.getWeights().get("bluecolor"));
        // Only the unmatched experiment 2 is in the known ids.
        assertEquals(Collections.singleton(2L), sm.getKnownIds());
        assertEquals(L(change), snapshot.getMetrics());

        // The session answers from it.
        assertEquals("blue", session.getVariable(color));
        Checkout test = new Checkout();
        // runTest returns null and calls fastPath, the value variant 12 gives for "checkout".
        assertNull(session.runTest("checkout", test));
        assertEquals("fastPath", test.ran);
        assertEquals(Collections.singleton("exp1"), session.getTestInfos().keySet());
        assertEquals(1, session.getTestInfos().get("exp1").getTestId());

        // The visual changes reach the ExperimentManager (ApplyExperimentsTask, then NotifyListenersTask).
        ExperimentManager visuals = null;
        // Finds the ExperimentManager among the registered callbacks; if there were several, the
        // last one would win.
        for (StateListener listener : sm.callbacks) {
            if (listener instanceof ExperimentManager) {
                visuals = (ExperimentManager) listener;
            }
        }
        assertEquals(L(change), visuals.applier.getState().getRuleSets());
    }

    @Test
    public void stickyStateAndRecordsVersusReallocation() throws Exception {
        core.setAttributes(Collections.singletonMap("plan", (Object) "gold"));
        SessionSettings settings = core.getSessionSettings();
        RuleSet change = RuleSet.fromJson(new JSONObject("{\"\":[]}"));
        ExperimentRecord known = record(1);
        // A metric value on the prior record shows that the same object, with its data, is carried
        // over.
        known.metrics.addValue("m", 2);
        ExperimentRecord ended = record(9);
        // The prior snapshot, at version 3, holds record 1 (still in reach) and record 9 (no
        // longer in any action).
        sm.sendEvent(goldSpec(1, "blue", change), "s1", "e1", new ExperimentSnapshot(byId(known, ended), L(), 3),
                new HashSet<Long>(), false, settings, null);
        idle();
        // The known record stays (with its metrics); the experiment no longer in reach is listed as ended.
        ExperimentSnapshot result = get(core, "experiments");
        assertSame(known, result.getExperimentsById().get(1L));
        assertEquals(Collections.singleton("exp9"), session.getInstantUpdateInfos().keySet());

        // Same session, same weight: the state is stored but not allocated again.
        StateSnapshot first = sm.getSnapshot();
        // Same session "s1" and same weight 1, but a different color. This is the case that must
        // not allocate again.
        ExperimentSpec sameSession = goldSpec(1, "teal", change);
        sm.sendEvent(sameSession, "s1", "e2", new ExperimentSnapshot(), new HashSet<Long>(), false, settings, null);
        idle();
        // The new config is stored, yet the snapshot object is unchanged and getVariable still
        // answers "blue".
        assertSame(sameSession, sm.getCurrentState().getConfig());
        assertSame(first, sm.getSnapshot());
        assertEquals("blue", session.getVariable(color));

        // A new session, or a heavier config, is allocated again.
        sm.sendEvent(goldSpec(1, "teal", change), "s2", "e3", new ExperimentSnapshot(), new HashSet<Long>(), false, settings, null);
        idle();
        assertEquals("teal", session.getVariable(color));
        // Same session "s2" but weight 2: the heavier config allocates again and "navy" takes
        // effect.
        sm.sendEvent(goldSpec(2, "navy", change), "s2", "e4", new ExperimentSnapshot(), new HashSet<Long>(), false, settings, null);
        idle();
        assertEquals("navy", session.getVariable(color));

        // applyResult runs allocation again over the stored config with the result it is given.
        ExperimentRecord later = record(1);
        // applyResult has no spec argument; it allocates over the stored config with the new
        // record for id 1.
        sm.applyResult(new ExperimentSnapshot(byId(later), L(), 4), new HashSet<Long>(), false, settings, null);
        idle();
        assertSame(later, ((ExperimentSnapshot) get(core, "experiments")).getExperimentsById().get(1L));
    }

    @Test
    public void overrideModeAppliesThePreviewAndReverts() throws Exception {
        core.setAttributes(Collections.singletonMap("plan", (Object) "gold"));
        RuleSet change = RuleSet.fromJson(new JSONObject("{\"\":[]}"));
        ExperimentSpec serverSpec = goldSpec(1, "blue", change);
        sm.sendEvent(serverSpec, "s1", "e1", new ExperimentSnapshot(), new HashSet<Long>(), false, core.getSessionSettings(), null);
        idle();
        ExperimentRecord running = ((ExperimentSnapshot) get(core, "experiments")).getExperimentsById().get(1L);

        // The dashboard's commands reach the engine through the session's listener that the start hands on; under the
        // empty keys none reads as a spec or snapshot: each is reported and changes nothing.
        int errors = ctx.getErrorReporter().count(Event.DATA_ERROR);
        CommandListener dashboard = session.getTracker().listener;
        dashboard.handleOverride(new JSONObject("{\"\":3}"));
        dashboard.handleVariableOverride(new JSONObject("{\"\":4}"));
        dashboard.handleUpdate(new JSONObject("{\"\":4}"));
        dashboard.handleStatusChange(new JSONObject("{\"\":4}"));
        // Each of the four commands adds one DATA_ERROR.
        assertEquals(errors + 4, ctx.getErrorReporter().count(Event.DATA_ERROR));
        assertFalse(sm.isUsingOverride());

        // A preview targeted by a lookup of the session's values.
        ExperimentSpec preview = spec(1, L(action(1, rule(Operator.IS_NOT_NULL, null, "userId"),
                variant(12, 1, str("color", "pink")))), L(), L());
        // The preview replaces the current state, so getVariable answers "pink" from it.
        sm.applyEvents(preview);
        idle();
        assertTrue(sm.isUsingOverride());
        SpecState current = sm.getCurrentState();
        assertNotNull("the preview is not in the override store", current);
        assertSame(preview, current.getConfig());
        assertEquals("pink", session.getVariable(color));

        // Refreshes end the preview only while linked: the second one reverts to the stored default state.
        sm.handleRefresh();
        sm.handleRefresh();
        assertTrue(sm.isUsingOverride());
        // Only refreshes made after the connection is marked as connected count toward ending the
        // preview.
        ctx.getConnection().setConnected(true);
        sm.handleRefresh();
        assertTrue(sm.isUsingOverride());
        sm.handleRefresh();
        idle();
        assertFalse(sm.isUsingOverride());
        assertSame(serverSpec, sm.getCurrentState().getConfig());
        assertEquals("blue", session.getVariable(color));

        sm.applyEvents(preview);
        // Removing the override ends the preview without any refresh.
        dashboard.handleOverrideRemoval(null);
        idle();
        assertFalse(sm.isUsingOverride());
        // preview and revert ran over the metrics' records: the running experiment keeps its own
        assertSame(running, ((ExperimentSnapshot) get(core, "experiments")).getExperimentsById().get(1L));
    }

    @Test
    public void rolloutStageOfThisDevice() throws Exception {
        // Not started, all at once: the device (the started session's id) is initialized.
        RolloutManager.initialize(RuntimeEnvironment.getApplication(), DeviceIds.currentId(), new RolloutPolicy(false, true));
        assertTrue(RolloutManager.isActivated());
        assertFalse(RolloutManager.isTreatment());
        RolloutManager.initialize(RuntimeEnvironment.getApplication(), DeviceIds.currentId(), new RolloutPolicy(false, false));
        assertFalse(RolloutManager.isActivated());
        // An id that cannot be read as a UUID still yields state value 1.
        RolloutManager.initialize(RuntimeEnvironment.getApplication(), "not-a-uuid", new RolloutPolicy(true, true));
        assertEquals(1, RolloutManager.getStateValue());
    }

    @Test
    public void rolloutBuckets() {
        // Place = low 28 bits of the id / 2^28: disabled < 0.1, treatment < 0.5, initialized < 0.75.
        long[] places = {0, 0x4000000L, 0x9999999L, 0xE000000L};
        int[] staged = {5, 4, 1, 1};
        int[] bigBang = {4, 4, 2, 3};
        for (int i = 0; i < places.length; i++) {
            String id = new UUID(0, places[i]).toString();
            RolloutManager.initialize(RuntimeEnvironment.getApplication(), id, new RolloutPolicy(true, false));
            assertEquals(staged[i], RolloutManager.getStateValue());
            // State value 5 under the staged policy is the one value that reports disabled; only
            // place 0 gets it.
            assertEquals(staged[i] == 5, RolloutManager.isDisabled());
            RolloutManager.initialize(RuntimeEnvironment.getApplication(), id, new RolloutPolicy(true, true));
            assertEquals(bigBang[i], RolloutManager.getStateValue());
            // Under the all-at-once policy, value 4 is the one value that reports treatment, and
            // values 2 and 4 are the ones that report activated.
            assertEquals(bigBang[i] == 4, RolloutManager.isTreatment());
            assertEquals(bigBang[i] == 2 || bigBang[i] == 4, RolloutManager.isActivated());
        }
    }

    @Test
    public void perExperimentMetrics() throws Exception {
        EventManager events = get(core, "eventManager");
        ExperimentRecord a = record(1);
        ExperimentRecord b = record(2);
        // Both records are live, so recorded events and attributes are added to their metrics.
        events.saveSnapshot(byId(a, b), L(a, b));
        session.setNumericAttribute("score", 3);
        session.recordNumericEvent("clicks", 2);
        session.recordNumericEvent("clicks", 2);
        // The two recorded clicks add up: 2 + 2 = 4.0 in record 1's metrics. The attribute's 3
        // shows up in record 2's.
        assertEquals(4.0, a.metrics.toJson().getDouble("clicks"), 0);
        assertEquals(3.0, b.metrics.toJson().getDouble("score"), 0);
        // Removing id 2 marks only record b as removed.
        events.removeEvent(2);
        assertTrue(b.isRemoved());
        assertFalse(a.isRemoved());

        // A fetched snapshot: newer versions merge (a fetched record takes the place of the live one), older ones are ignored.
        ExperimentRecord fetched = record(1);
        // Version 5 is newer, so the fetched record replaces a in the list while b stays.
        events.applySnapshot(new ExperimentSnapshot(byId(fetched), L(fetched), 5));
        assertEquals(5, events.getLastVersion());
        assertEquals(L(fetched, b), events.getSnapshot().getExperimentList());
        // Version 4 is older than 5, so this snapshot is ignored.
        events.applySnapshot(new ExperimentSnapshot(byId(a), L(a), 4));
        assertEquals(L(fetched, b), events.getSnapshot().getExperimentList());

        // The save is debounced; the next start loads what was saved.
        DatabaseHolder db = get(session, "mPrimaryDatabase");
        // Nothing is stored right after the change, because the save is debounced.
        assertNull(stored(db, LongSettingHandler.KEY));
        // Polls every 50 ms for up to 5 seconds until the debounced save lands.
        long end = System.currentTimeMillis() + 5000;
        while (stored(db, LongSettingHandler.KEY) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("5", stored(db, LongSettingHandler.KEY));
        // A second session started against the same server reads version 5 back from storage.
        ApptimizeSession again = SdkTestSupport.start(server);
        assertEquals(5, ((EventManager) get(again.getCore(), "eventManager")).getLastVersion());
    }

    static String stored(DatabaseHolder db, String key) {
        StorageReader reader = db.getDatabase().openReader();
        // The reader is closed in finally, so it is released even when get throws.
        try {
            return reader.get(key);
        } finally {
            reader.close();
        }
    }
}
