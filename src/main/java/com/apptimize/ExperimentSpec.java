/*
 * Parses one experiment definition from a JSON object, checks it, holds it as an immutable value
 * and writes it back out as JSON. Both fromJson and toJson look up their keys in the STRINGS
 * table, which the static initializer fills once at class load by passing each entry through
 * decode. Nested actions, events, conditions and overrides are built by their own fromJson
 * methods, and getChildren returns them as one list. The lookup methods pass a visitor to traverse
 * and then return whatever it put into a local list or reference.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentSpec extends BaseConfig implements Describable, Node {

  /**
   * fromJson accepts only the value 4 here; the no-argument constructor stores -1 instead.
   */
  private final int kind;

  private final String name;

  private final int weight;

  private final List<String> tags;

  private final List<String> variants;

  /**
   * Both this and schedule are parsed from the whole experiment object rather than from a nested
   * field; getTargets returns this filter's rules.
   */
  private final AudienceFilter audience;

  /**
   * getAudiences returns this object's rules.
   */
  private final Audience schedule;

  private final List<Action> actions;

  private final List<EventSpec> events;

  private final List<Condition> conditions;

  private final List<VariantOverride> overrides;

  private static final String[] STRINGS;

  static {
    // Each entry is decoded exactly once, here; every later key lookup indexes the finished table.
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      decoded[index] = decode(encoded[index]);
    }
    STRINGS = decoded;
  }

  // Reverses the XOR obfuscation applied to the string table, cycling through a five-value key.
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for (int pos = 0; pos < chars.length; pos++) {
      int key;
      // The key cycles through five values by position, so positions 0, 5 and 10 all use 47, and
      // position 7 (7 % 5 = 2) uses 62. Applying the same XOR again gives back the input.
      switch (pos % 5) {
        case 0:
          key = 47;
          break;
        case 1:
          key = 53;
          break;
        case 2:
          key = 62;
          break;
        case 3:
          key = 66;
          break;
        default:
          key = 13;
          break;
      }
      chars[pos] = (char) (chars[pos] ^ key);
    }
    // Interning makes each decoded key share the single canonical String instance for its content.
    return new String(chars).intern();
  }

  /**
   * Every field is left null or -1, so the list and audience accessors have no values to work with
   * on an instance built this way.
   */
  public ExperimentSpec() {
    kind = -1;
    name = null;
    weight = -1;
    tags = null;
    variants = null;
    audience = null;
    schedule = null;
    actions = null;
    events = null;
    conditions = null;
    overrides = null;
  }

  private ExperimentSpec(int kind, String name, int weight, List<String> tags, List<String> variants,
                         AudienceFilter audience, Audience schedule, List<Action> actions, List<EventSpec> events, List<Condition> conditions, List<VariantOverride> overrides) {
    this.kind = kind;
    this.name = name;
    this.weight = weight;
    // Copying before wrapping means later changes to the caller's lists do not reach this object.
    // The getters hand out these read-only views, and every list argument must be non-null, which
    // fromJson always ensures.
    this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
    this.variants = Collections.unmodifiableList(new ArrayList<>(variants));
    this.audience = audience;
    this.schedule = schedule;
    this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
    this.events = Collections.unmodifiableList(new ArrayList<>(events));
    this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
    this.overrides = Collections.unmodifiableList(new ArrayList<>(overrides));
  }

  public static ExperimentSpec fromJson(JSONObject jobj, ParseContext context) throws JSONException {
    int kind = jobj.getInt(STRINGS[1]);
    // Any other kind is rejected with a ConfigException before anything else is parsed.
    if (kind != 4) {
      throw new ConfigException(STRINGS[9]);
    }
    String name = jobj.getString(STRINGS[8]);
    // Both a null and an empty name are rejected.
    if (name == null || "".equals(name)) {
      throw new ConfigException(STRINGS[10]);
    }
    // getInt makes weight required; if it is absent or not numeric, a JSONException is thrown.
    int weight = jobj.getInt(STRINGS[7]);
    List<String> tags = new ArrayList<>();
    // Tags are optional; if the array is absent, the list stays empty.
    JSONArray tagsJson = jobj.optJSONArray(STRINGS[2]);
    if (tagsJson != null) {
      for (int i = 0; i != tagsJson.length(); ++i) {
        tags.add(tagsJson.getString(i));
      }
    }
    List<String> variants = new ArrayList<>();
    // The variants array is required, each entry must be a non-empty string, and an empty array is
    // rejected below.
    JSONArray variantsJson = jobj.getJSONArray(STRINGS[12]);
    for (int i = 0; i != variantsJson.length(); ++i) {
      String variantName = variantsJson.getString(i);
      if (variantName == null || "".equals(variantName)) {
        throw new ConfigException(STRINGS[0]);
      }
      variants.add(variantName);
    }
    if (variants.size() == 0) {
      throw new ConfigException(STRINGS[5]);
    }
    // Each of these parsers is given the whole experiment object, so it reads its own keys at the
    // top level.
    AudienceFilter audience = AudienceFilter.fromJson(jobj, context);
    Audience schedule = Audience.fromJson(jobj, context);
    List<Action> actions = new ArrayList<>();
    JSONArray actionsJson = jobj.optJSONArray(STRINGS[4]);
    if (actionsJson != null) {
      for (int i = 0; i != actionsJson.length(); ++i) {
        // getJSONObject throws if an element is not an object, so one bad entry makes the whole
        // parse fail.
        actions.add(Action.fromJson(actionsJson.getJSONObject(i), context));
      }
    }
    List<EventSpec> events = new ArrayList<>();
    JSONArray eventsJson = jobj.optJSONArray(STRINGS[11]);
    if (eventsJson != null) {
      for (int i = 0; i != eventsJson.length(); ++i) {
        events.add(EventSpec.fromJson(eventsJson.getJSONObject(i), context));
      }
    }
    List<Condition> conditions = new ArrayList<>();
    JSONArray conditionsJson = jobj.optJSONArray(STRINGS[3]);
    if (conditionsJson != null) {
      for (int i = 0; i != conditionsJson.length(); ++i) {
        conditions.add(Condition.fromJson(conditionsJson.getJSONObject(i), context));
      }
    }
    List<VariantOverride> overrides = new ArrayList<>();
    JSONArray overridesJson = jobj.optJSONArray(STRINGS[6]);
    if (overridesJson != null) {
      for (int i = 0; i < overridesJson.length(); i++) {
        overrides.add(VariantOverride.fromJson(overridesJson.getJSONObject(i), context));
      }
    }
    return new ExperimentSpec(kind, name, weight, tags, variants, audience, schedule, actions, events, conditions, overrides);
  }

  @Override
  public JSONObject toJson() throws JSONException {
    JSONObject jobj = new JSONObject();
    jobj.put(STRINGS[21], kind);
    jobj.put(STRINGS[13], name);
    jobj.put(STRINGS[20], weight);
    // Optional lists are written only when they are non-empty, so they are left out rather than
    // written as empty arrays; variants are always written.
    if (!tags.isEmpty()) {
      JSONArray tagsJson = new JSONArray();
      for (String tag : tags) {
        tagsJson.put(tag);
      }
      jobj.put(STRINGS[17], tagsJson);
    }
    JSONArray variantsJson = new JSONArray();
    for (String variant : variants) {
      variantsJson.put(variant);
    }
    jobj.put(STRINGS[16], variantsJson);
    // Audience and schedule add their own keys directly into this object, matching how fromJson
    // reads them from the top level.
    audience.writeTo(jobj);
    schedule.writeTo(jobj);
    if (!actions.isEmpty()) {
      JSONArray actionsJson = new JSONArray();
      for (Action action : actions) {
        actionsJson.put(action.toJson());
      }
      jobj.put(STRINGS[14], actionsJson);
    }
    if (!events.isEmpty()) {
      JSONArray eventsJson = new JSONArray();
      for (EventSpec event : events) {
        eventsJson.put(event.toJson());
      }
      jobj.put(STRINGS[15], eventsJson);
    }
    if (!conditions.isEmpty()) {
      JSONArray conditionsJson = new JSONArray();
      for (Condition condition : conditions) {
        conditionsJson.put(condition.toJson());
      }
      jobj.put(STRINGS[19], conditionsJson);
    }
    if (!overrides.isEmpty()) {
      JSONArray overridesJson = new JSONArray();
      for (VariantOverride override : overrides) {
        overridesJson.put(override.toJson());
      }
      jobj.put(STRINGS[18], overridesJson);
    }
    return jobj;
  }

  @Override
  public int getWeight() {
    return weight;
  }

  @Override
  public List<String> getVariants() {
    return variants;
  }

  @Override
  public List<TargetingRule> getTargets() {
    return audience.getRules();
  }

  @Override
  public List<TargetingRule> getAudiences() {
    return schedule.getRules();
  }

  public List<VariantOverride> getOverrides() {
    return overrides;
  }

  public List<EventSpec> getEvents() {
    return events;
  }

  public Variant findById(long id) {
    // The AtomicReference serves only as a mutable holder that the finder can fill; if no match is
    // stored, it stays null and null is returned.
    AtomicReference<Variant> found = new AtomicReference<>();
    traverse(new VisitorWrapper(new PageFinder(this, id, found)));
    return found.get();
  }

  @Override
  public List<RuleSet> getRuleSets() {
    ArrayList<RuleSet> rules = new ArrayList<>();
    // The collector appends into the local list during the traversal, and that list is then
    // returned.
    traverse(new VisitorWrapper(new VariantCollector(this, rules)));
    return rules;
  }

  public List<Condition> getConditions() {
    return conditions;
  }

  public List<Variant> collectVariants() {
    ArrayList<Variant> variants = new ArrayList<>();
    traverse(new VisitorWrapper(new VariantListCollector(this, variants)));
    return variants;
  }

  public List<Flag> collectFlags() {
    ArrayList<Flag> flags = new ArrayList<>();
    traverse(new VisitorWrapper(new FlagCollector(this, flags)));
    return flags;
  }

  @Override
  public boolean accept(ItemMatcher matcher) {
    return matcher.matches(this);
  }

  @Override
  public List<Node> getChildren() {
    // Children are listed in a fixed order: actions, then events, conditions and overrides. Tags,
    // variants, audience and schedule are not included.
    List<Node> nodes = new ArrayList<Node>();
    nodes.addAll(actions);
    nodes.addAll(events);
    nodes.addAll(conditions);
    nodes.addAll(overrides);
    return Collections.unmodifiableList(nodes);
  }
}
