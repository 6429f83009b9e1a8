/*
 * Parses JSON targeting rules into an immutable tree and evaluates them against session settings
 * with three-valued logic, where null means the outcome cannot be determined. fromJson picks one
 * target and one operator per object, and the operator's value shape decides how the payload is
 * read: child rules, a list, a set, a map or a scalar. evaluate dispatches on that shape: leaf
 * rules resolve the target's current value and compare it, composite rules combine their children,
 * and lookup rules query the settings' value source. toJson writes a rule back in the same layout.
 * getKeys walks the tree to build URLs from key targets.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetingRule {
    // Strings are stored masked and decoded once when the class loads.
    static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
    /**
     * Tag passed to every Logger call in this class.
     */
    static final String logTag = TargetingRule.class.getSimpleName();
    /**
     * Gives each operator its value shape, which fixes both how fromJson reads the payload and
     * which evaluator runs; an operator missing from this map gets INVALID from typeOf.
     */
    private static final Map<Operator, ValueType> operatorTypes = new HashMap<>();
    /**
     * Splits a version string into parts; compareVersions reads one part per find() and parses it
     * as an int.
     */
    private static final Pattern versionPattern;
    /**
     * Read by most loops in this class; while it is nonzero, each of those loops stops after its
     * first element.
     */
    public static int counter = 0;

    static {
        // The map is filled before versionPattern is compiled, and both are ready before any rule
        // can be parsed, because static initialisation finishes before fromJson can run.
        operatorTypes.put(Operator.EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.MATCHES_REGEX, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_MATCHES_REGEX, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.IS_TRUE, ValueType.SCALAR);
        operatorTypes.put(Operator.CONTAINS_MATCHING_MAP, ValueType.MAP);
        operatorTypes.put(Operator.IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);
        operatorTypes.put(Operator.AND, ValueType.COMPOSITE);
        operatorTypes.put(Operator.OR, ValueType.COMPOSITE);
        operatorTypes.put(Operator.NOT, ValueType.COMPOSITE);
        operatorTypes.put(Operator.IS_UNDETERMINED, ValueType.COMPOSITE);
        operatorTypes.put(Operator.IS_DETERMINED, ValueType.COMPOSITE);
        operatorTypes.put(Operator.IS_NULL, ValueType.LOOKUP);
        operatorTypes.put(Operator.IS_NOT_NULL, ValueType.LOOKUP);
        operatorTypes.put(Operator.EXISTS, ValueType.LOOKUP);
        operatorTypes.put(Operator.NOT_EXISTS, ValueType.LOOKUP);
        operatorTypes.put(Operator.IS_KNOWN_OPERATOR, ValueType.LOOKUP);
        operatorTypes.put(Operator.IS_UNKNOWN_OPERATOR, ValueType.LOOKUP);
        versionPattern = Pattern.compile(decode(""));
    }

    /**
     * Parse context kept from fromJson; CustomAttribute targets receive the same context when they
     * are built.
     */
    private ParseContext config;
    /**
     * Attribute whose value a leaf rule compares; null for composite rules and for rules whose
     * JSON names no target.
     */
    private BaseAttribute target;
    private Operator operator;
    /**
     * Payload whose type follows valueType: an unmodifiable List of child rules (COMPOSITE), an
     * unmodifiable List of String, Number or null (LIST), an unmodifiable Set of String or null
     * (SET), an unmodifiable Map (MAP), or a String, Number or null (SCALAR, LOOKUP).
     */
    private Object value;
    private ValueType valueType;

    /**
     * Private, so every rule comes from fromJson, which sets valueType from typeOf(operator) and
     * never from the JSON.
     */
    private TargetingRule(ValueType valueType, BaseAttribute target, Operator operator, Object value, ParseContext config) {
        this.valueType = valueType;
        this.target = target;
        this.operator = operator;
        this.value = value;
        this.config = config;
    }

    /**
     * XORs each character with a mask that repeats every five positions and interns the result, so
     * equal decoded strings share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 32;
                    break;
                case 1:
                    mask = 46;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 98;
                    break;
                default:
                    mask = 48;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Builds one rule, recursing into child rules for composite operators. Any failure, including
     * a checked JSONException, is rethrown unchanged through sneakyThrow, so callers see the
     * original exception even though none is declared.
     */
    public static TargetingRule fromJson(JSONObject jsonObject, ParseContext context) {
        try {
            boolean wasJustified = counter != 0;
            BaseAttribute target = null;
            // The five target keys are read in a fixed order and each one found replaces the
            // target set before it. The count check further down then rejects any object that
            // names more than one, so the final target always comes from the single key that was
            // present.
            String expressionName = jsonObject.optString(strings[66], null);
            if (expressionName != null) {
                target = new ExpressionTarget(expressionName);
            }
            String valueName = jsonObject.optString(strings[65], null);
            if (valueName != null) {
                target = new ValueTarget(valueName);
            }
            String listName = jsonObject.optString(strings[68], null);
            if (listName != null) {
                target = new ListTarget(listName);
            }
            String customKey = jsonObject.optString(strings[61], null);
            if (customKey != null) {
                target = new CustomAttribute(customKey, context);
            }
            String keyName = jsonObject.optString(strings[62], null);
            if (keyName != null) {
                target = new KeyTarget(keyName);
            }
            // A missing operator field gives optString's empty default, which parseOperator turns
            // into UNKNOWN; typeOf then maps that to INVALID, so the rule parses but evaluates to
            // null.
            Operator operator = parseOperator(jsonObject.optString(strings[69]));
            Object value = null;
            ValueType valueType = typeOf(operator);
            // A missing payload array or object leaves value null. Each evaluator returns null for
            // a null value, so such a rule is undetermined rather than false.
            if (valueType == ValueType.COMPOSITE) {
                JSONArray rulesJson = jsonObject.optJSONArray(strings[75]);
                if (rulesJson == null) {
                    value = null;
                } else {
                    ArrayList rules = new ArrayList();
                    for (int i = 0; i != rulesJson.length(); i++) {
                        try {
                            // A child that fails to parse is kept as a null entry instead of
                            // failing the parent. AND and OR treat it as undetermined, and
                            // IS_UNDETERMINED treats it as undetermined, so a bad child changes
                            // the result without aborting the whole tree.
                            rules.add(fromJson(rulesJson.getJSONObject(i), context));
                        } catch (Exception e) {
                            rules.add(null);
                        }
                        if (wasJustified) {
                            break;
                        }
                    }
                    value = Collections.unmodifiableList(rules);
                }
            } else if (valueType == ValueType.LIST) {
                JSONArray listJson = jsonObject.optJSONArray(strings[72]);
                if (listJson == null) {
                    value = null;
                } else {
                    ArrayList list = new ArrayList();
                    for (int i = 0; i != listJson.length(); i++) {
                        // Items that are neither String nor Number, for example booleans or nested
                        // objects, become null entries, which make evaluateListContains return
                        // null unless some other item matches.
                        if (listJson.isNull(i)) {
                            list.add(null);
                        } else {
                            Object item = listJson.get(i);
                            if (item instanceof String) {
                                list.add((String) listJson.get(i));
                            } else if (item instanceof Number) {
                                list.add((Number) listJson.get(i));
                            } else {
                                list.add(null);
                            }
                        }
                        if (wasJustified) {
                            break;
                        }
                    }
                    value = Collections.unmodifiableList(list);
                }
            } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
                JSONArray setJson = jsonObject.optJSONArray(strings[70]);
                if (setJson == null) {
                    value = null;
                } else {
                    HashSet set = new HashSet();
                    for (int i = 0; i != setJson.length(); i++) {
                        if (setJson.isNull(i)) {
                            set.add(null);
                        } else {
                            Object item = setJson.get(i);
                            if (item instanceof String) {
                                set.add((String) setJson.get(i));
                            } else if (item instanceof Integer) {
                                // Numbers are stored by their toString form, so 5 becomes "5".
                                // evaluateSetIntersects compares with Set.retainAll, so an actual
                                // set holding the Integer 5 would not match it.
                                set.add(setJson.get(i).toString());
                            } else if (item instanceof Number) {
                                set.add(setJson.get(i).toString());
                            } else {
                                set.add(null);
                            }
                        }
                        if (wasJustified) {
                            break;
                        }
                    }
                    value = Collections.unmodifiableSet(set);
                }
            } else if (valueType == ValueType.MAP && operator == Operator.CONTAINS_MATCHING_MAP) {
                JSONObject mapJson = jsonObject.optJSONObject(strings[71]);
                if (mapJson == null) {
                    value = null;
                } else {
                    // Map values are cast to String, and the wrapper blocks later changes to the
                    // payload.
                    value = Collections.unmodifiableMap(CollectionUtil.castValues(JsonUtil.toMap(mapJson), String.class));
                }
            } else if (valueType == ValueType.SCALAR || valueType == ValueType.LOOKUP) {
                if (jsonObject.isNull(strings[74])) {
                    value = null;
                } else {
                    value = jsonObject.get(strings[67]);
                    // Only String and Number survive, so a JSON true becomes null. compareValues
                    // then handles a Boolean attribute with a null expected value only for
                    // IS_TRUE, where the attribute value itself is the result.
                    if (!(value instanceof String) && !(value instanceof Number)) {
                        value = null;
                    }
                }
            } else {
                // This branch runs only for INVALID, since every other shape is handled above; the
                // raw value is kept so toJson can write it back.
                Logger.debug(logTag, strings[63]);
                value = jsonObject.opt(strings[73]);
            }
            // Runs after the payload is parsed, so an object naming two targets is rejected even
            // when its payload was valid.
            if (CollectionUtil.countNonNull(expressionName, valueName, listName, customKey, keyName) > 1) {
                throw new JSONException(strings[64]);
            }
            return new TargetingRule(valueType, target, operator, value, context);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Writes the target fields, the operator name and then the payload under a key chosen by the
     * value shape. A rule with a null value writes only target and operator, so a composite rule
     * whose children were missing writes no children array.
     */
    public JSONObject toJson() throws JSONException {
        boolean z = counter != 0;
        JSONObject json = new JSONObject();
        if (this.target != null) {
            this.target.writeTo(json);
        }
        json.put(strings[56], operatorName(this.operator));
        if (this.value == null) {
            return json;
        }
        if (this.valueType == ValueType.COMPOSITE) {
            JSONArray rulesJson = new JSONArray();
            // Null children, from children that failed to parse, are written as JSON null so the
            // positions of the other children are kept.
            for (TargetingRule rule : (List<TargetingRule>) this.value) {
                if (rule == null) {
                    rulesJson.put(JSONObject.NULL);
                } else {
                    rulesJson.put(rule.toJson());
                }
                if (z) {
                    break;
                }
            }
            json.put(strings[52], rulesJson);
            // While counter is zero each shape's branch returns here, so only one payload key is
            // written; the final put is reached only for SCALAR, LOOKUP, INVALID, and MAP with
            // another operator.
            if (!z) {
                return json;
            }
        }
        if (this.valueType == ValueType.LIST) {
            JSONArray listJson = new JSONArray();
            for (Object item : (List) this.value) {
                listJson.put(item);
                if (z) {
                    break;
                }
            }
            json.put(strings[53], listJson);
            if (!z) {
                return json;
            }
        }
        if (this.valueType == ValueType.SET) {
            JSONArray setJson = new JSONArray();
            for (Object item : (Set) this.value) {
                setJson.put(item);
                if (z) {
                    break;
                }
            }
            json.put(strings[55], setJson);
            if (!z) {
                return json;
            }
        }
        if (this.valueType == ValueType.MAP && this.operator == Operator.CONTAINS_MATCHING_MAP) {
            json.put(strings[51], new JSONObject((Map) this.value));
            if (!z) {
                return json;
            }
        }
        json.put(strings[54], this.value);
        return json;
    }

    /**
     * Serialises each rule in list order; a null element throws NullPointerException.
     */
    public static JSONArray toJsonArray(List<TargetingRule> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (TargetingRule rule : list) {
            array.put(rule.toJson());
            if (counter != 0) {
                break;
            }
        }
        return array;
    }

    /**
     * Adds the target's current value to the serialised rule. Only SCALAR and LIST rules qualify,
     * because resolveValue throws for composite and lookup rules and this method does not serve
     * sets or maps.
     */
    public JSONObject toJsonWithValue(SessionSettings resources) throws JSONException {
        if (this.valueType != ValueType.SCALAR && this.valueType != ValueType.LIST) {
            return null;
        }
        JSONObject json = toJson();
        // With org.json, putting a null value removes the key, so a rule without a target, or
        // whose value resolves to null, comes out with no value field at all.
        json.put(strings[28], this.target == null ? null : resolveValue(resources));
        return json;
    }

    /**
     * Keeps only rules that evaluate to true, so undetermined (null) rules are left out. Rules do
     * not override equals, so the set is keyed by identity and a rule listed twice appears once.
     */
    public static Set<TargetingRule> filterMatching(List<TargetingRule> list, SessionSettings resources) {
        boolean wasJustified = counter != 0;
        HashSet matching = new HashSet();
        for (TargetingRule rule : list) {
            Boolean result = rule.evaluate(resources);
            if (result != null && result) {
                matching.add(rule);
            }
            if (wasJustified) {
                break;
            }
        }
        return matching;
    }

    /**
     * The complement of filterMatching over the same list, so it holds both false and undetermined
     * rules. Every rule is evaluated again here, once inside filterMatching.
     */
    public static Set<TargetingRule> filterNotMatching(List<TargetingRule> list, SessionSettings resources) {
        HashSet notMatching = new HashSet(list);
        notMatching.removeAll(filterMatching(list, resources));
        return notMatching;
    }

    /**
     * Rules for which toJsonWithValue returns null, meaning composite, lookup, set and map rules,
     * are skipped rather than written as JSON null.
     */
    public static JSONArray toJsonArrayFor(Collection<TargetingRule> collection, SessionSettings resources) throws JSONException {
        boolean wasJustified = counter != 0;
        JSONArray array = new JSONArray();
        for (TargetingRule rule : collection) {
            JSONObject jsonWithValue = rule.toJsonWithValue(resources);
            if (jsonWithValue != null) {
                array.put(jsonWithValue);
            }
            if (wasJustified) {
                break;
            }
        }
        return array;
    }

    /**
     * Returns true, false, or null when the rule cannot be decided: an invalid operator, a missing
     * target, a value that cannot be resolved, or a type mismatch further down.
     */
    public Boolean evaluate(SessionSettings settings) {
        if (this.valueType == ValueType.INVALID) {
            Logger.debug(logTag, strings[78]);
            return null;
        } else if (this.valueType == ValueType.SCALAR || this.valueType == ValueType.LIST || this.valueType == ValueType.MAP || this.valueType == ValueType.SET) {
            if (this.target == null) {
                Logger.notice(logTag, strings[77]);
                return null;
            }
            // Asked before the value is resolved, so string comparisons use version ordering
            // whenever the target says it holds a version.
            boolean compareAsVersion = this.target.isVersion(settings);
            Object resolveValue = resolveValue(settings);
            // A missing attribute makes the rule undetermined rather than false; the target has
            // already been told through onValueMissing.
            if (resolveValue == null) {
                return null;
            }
            if (this.valueType == ValueType.SCALAR) {
                return evaluateSingle(resolveValue, compareAsVersion);
            }
            if (this.valueType == ValueType.LIST) {
                return evaluateListContains(resolveValue, compareAsVersion);
            }
            if (this.valueType == ValueType.SET) {
                return evaluateSetIntersects(resolveValue);
            }
            // Only MAP is left at this point, since the outer condition admits just four shapes
            // and three are handled above.
            return evaluateMapEntries(resolveValue);
        } else if (this.valueType == ValueType.COMPOSITE) {
            return evaluateCombination(settings);
        } else {
            if (this.valueType == ValueType.LOOKUP) {
                // Lookup rules ignore the target and read the key named in value straight from the
                // settings' source.
                return evaluateWithProvider(settings.getSource());
            }
            Logger.error(logTag, strings[76] + this.valueType);
            return null;
        }
    }

    /**
     * The state check guards against being called for the wrong shape; evaluate only calls this
     * for SCALAR.
     */
    private Boolean evaluateSingle(Object actual, boolean compareAsVersion) {
        if (this.valueType != ValueType.SCALAR) {
            throw new IllegalStateException();
        } else if (actual == null) {
            Logger.debug(logTag, strings[41]);
            return null;
        } else {
            return compareValues(actual, this.operator, this.value, compareAsVersion);
        }
    }

    /**
     * Compares one actual value with one expected value after one-way numeric coercion. For
     * example, actual 3.0 and expected "3" becomes 3.0 against 3.0, which EQUALS accepts. A string
     * that does not parse stays a string and reaches the type-mismatch branch, which returns null.
     */
    private static Boolean compareValues(Object actual, Operator operator, Object expected, boolean compareAsVersion) {
        if (actual == null) {
            return null;
        }
        if ((actual instanceof Number) && (expected instanceof String)) {
            try {
                expected = Double.valueOf((String) expected);
            } catch (NumberFormatException e) {
            }
        }
        if ((actual instanceof String) && (expected instanceof Number)) {
            try {
                actual = Double.valueOf((String) actual);
            } catch (NumberFormatException e) {
            }
        }
        if (actual instanceof String) {
            if (expected == null) {
                Logger.warn(logTag, strings[20]);
                return null;
            } else if (expected instanceof String) {
                return compareStrings((String) actual, operator, (String) expected, compareAsVersion);
            } else {
                Logger.warn(logTag, strings[17] + expected + strings[14] + expected.getClass() + strings[15]);
                return null;
            }
        } else if (actual instanceof Number) {
            if (expected == null) {
                Logger.warn(logTag, strings[12]);
                return null;
            } else if (expected instanceof Number) {
                return compareDoubles(((Number) actual).doubleValue(), operator, ((Number) expected).doubleValue());
            } else {
                Logger.warn(logTag, strings[16] + expected + strings[22] + expected.getClass() + strings[13]);
                return null;
            }
        } else if ((actual instanceof Boolean) && expected == null && operator == Operator.IS_TRUE) {
            return (Boolean) actual;
        } else {
            if (!(actual instanceof Boolean)) {
                return null;
            }
            if (!(expected instanceof String)) {
                return null;
            }
            // The expected value must equal one of two fixed strings exactly; any other text,
            // including a different case, is logged and gives null.
            Boolean parsed = ((String) expected).equals(strings[19]) ? Boolean.TRUE : ((String) expected).equals(strings[18]) ? Boolean.FALSE : null;
            if (parsed != null) {
                return compareBooleans(((Boolean) actual).booleanValue(), operator, parsed.booleanValue());
            }
            Logger.warn(logTag, strings[21] + expected);
            return null;
        }
    }

    /**
     * Only EQUALS is defined for booleans; any other operator is logged and returns null.
     */
    private static Boolean compareBooleans(boolean actual, Operator operator, boolean expected) {
        Logger.verbose(logTag, strings[58] + operatorName(operator) + strings[57] + actual + strings[60] + expected);
        if (operator == Operator.EQUALS) {
            return actual == expected;
        }
        Logger.warn(logTag, strings[59] + operator);
        return null;
    }

    /**
     * Every comparison allows a tolerance of 1e-8, so 0.1 + 0.2 EQUALS 0.3 is true even though the
     * double sum is 0.30000000000000004. GREATER_THAN needs a difference above 1e-8, and
     * LESS_THAN_OR_EQUAL accepts any difference below 1e-8. Operators outside the six numeric ones
     * return null.
     */
    private static Boolean compareDoubles(double actual, Operator operator, double expected) {
        Logger.verbose(logTag, strings[83] + operatorName(operator) + strings[81] + actual + strings[82] + expected);
        double difference = actual - expected;
        if (operator == Operator.EQUALS) {
            return Boolean.valueOf(Math.abs(difference) < 1.0E-8d);
        } else if (operator == Operator.NOT_EQUALS) {
            return Boolean.valueOf(Math.abs(difference) > 1.0E-8d);
        } else if (operator == Operator.GREATER_THAN) {
            return Boolean.valueOf(difference > 1.0E-8d);
        } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return Boolean.valueOf(difference > -1.0E-8d);
        } else if (operator == Operator.LESS_THAN) {
            return Boolean.valueOf(difference < -1.0E-8d);
        } else if (operator != Operator.LESS_THAN_OR_EQUAL) {
            return null;
        } else {
            if (difference < 1.0E-8d) {
                return true;
            }
            return false;
        }
    }

    /**
     * Regex operators always use full, case-insensitive matching, even for version targets. Other
     * strings compare case-insensitively and support only EQUALS and NOT_EQUALS. Version targets
     * support all six ordering operators through compareVersions.
     */
    private static Boolean compareStrings(String actual, Operator operator, String expected, boolean compareAsVersion) {
        Logger.verbose(logTag, strings[8] + operatorName(operator) + strings[9] + actual + strings[7] + expected);
        if (operator == Operator.MATCHES_REGEX) {
            return matchesRegex(actual, expected);
        }
        if (operator == Operator.NOT_MATCHES_REGEX) {
            Boolean matches = matchesRegex(actual, expected);
            if (matches == null) {
                return null;
            }
            return !matches.booleanValue();
        } else if (!compareAsVersion) {
            if (operator == Operator.EQUALS) {
                return Boolean.valueOf(actual.toLowerCase().equals(expected.toLowerCase()));
            } else if (operator == Operator.NOT_EQUALS) {
                return Boolean.valueOf(!actual.toLowerCase().equals(expected.toLowerCase()));
            } else {
                return null;
            }
        } else {
            boolean result = true;
            try {
                if (operator == Operator.EQUALS) {
                    return Boolean.valueOf(compareVersions(actual, expected) == 0);
                } else if (operator == Operator.NOT_EQUALS) {
                    if (compareVersions(actual, expected) == 0) {
                        result = false;
                    }
                    return Boolean.valueOf(result);
                } else if (operator == Operator.GREATER_THAN) {
                    return Boolean.valueOf(compareVersions(actual, expected) > 0);
                } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                    if (compareVersions(actual, expected) < 0) {
                        result = false;
                    }
                    return Boolean.valueOf(result);
                } else if (operator == Operator.LESS_THAN) {
                    return Boolean.valueOf(compareVersions(actual, expected) < 0);
                } else {
                    if (operator == Operator.LESS_THAN_OR_EQUAL) {
                        if (compareVersions(actual, expected) > 0) {
                            result = false;
                        }
                        return Boolean.valueOf(result);
                    }
                    return null;
                }
            } catch (NumberFormatException e) {
                Logger.logThrowable(logTag, strings[6], e);
                return null;
            }
        }
    }

    /**
     * matches() needs the whole text to fit the pattern; an invalid pattern is logged and gives
     * null, so NOT_MATCHES_REGEX also gives null rather than true.
     */
    private static Boolean matchesRegex(String text, String regex) {
        try {
            return Boolean.valueOf(Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text).matches());
        } catch (PatternSyntaxException e) {
            Logger.severe(logTag, strings[86] + regex);
            return null;
        }
    }

    /**
     * Compares part by part and returns -1, 0 or 1 at the first part that differs. If the parts
     * found are 1 and 2 in the first string and 1, 2 and 0 in the second, the third round compares
     * 0 with 0 and the result is 0. Two strings that yield no parts also compare equal.
     */
    static int compareVersions(String first, String second) {
        boolean wasInterrupted = counter != 0;
        Matcher firstParts = versionPattern.matcher(first);
        Matcher secondParts = versionPattern.matcher(second);
        boolean firstLeft = true;
        boolean secondLeft = true;
        while (firstLeft || secondLeft) {
            // A version that has run out of parts counts as 0 for the remaining parts.
            int firstPart = 0;
            if (firstLeft) {
                firstLeft = firstParts.find();
                if (firstLeft) {
                    firstPart = Integer.parseInt(firstParts.group());
                }
            }
            int secondPart = 0;
            if (secondLeft) {
                secondLeft = secondParts.find();
                if (secondLeft) {
                    secondPart = Integer.parseInt(secondParts.group());
                }
            }
            if (firstPart < secondPart) {
                return -1;
            }
            if (firstPart > secondPart) {
                return 1;
            }
            if (wasInterrupted) {
                break;
            }
        }
        return 0;
    }

    /**
     * Returns true as soon as any item matches. Otherwise it returns null if any item was null or
     * could not be compared, and false only when every item compared cleanly and none matched.
     * NOT_IN_LIST inverts a determined result. For example, "b" against ["a", null] gives null,
     * but "a" against [null, "a"] gives true.
     */
    private Boolean evaluateListContains(Object actual, boolean compareAsVersion) {
        boolean wasJustified = counter != 0;
        if (this.valueType != ValueType.LIST) {
            throw new IllegalStateException();
        } else if (this.value == null) {
            return null;
        } else {
            List list = (List) this.value;
            if (actual == null) {
                Logger.debug(logTag, strings[31]);
                return null;
            }
            Logger.verbose(logTag, strings[30] + operatorName(this.operator) + strings[36] + actual + strings[29] + list);
            Boolean found = Boolean.valueOf(false);
            for (Object item : list) {
                if (item == null) {
                    found = null;
                    Logger.verbose(logTag, strings[35] + actual + strings[34]);
                    continue;
                }
                // The plain equals test catches same-typed matches without logging through
                // compareValues. The compareValues call below adds numeric coercion,
                // case-insensitive and version equality, so "3" matches the item 3.
                if (actual.equals(item)) {
                    found = true;
                    Logger.verbose(logTag, strings[33] + actual + strings[32] + item);
                    if (!wasJustified) {
                        break;
                    }
                }
                Boolean equal = compareValues(actual, Operator.EQUALS, item, compareAsVersion);
                if (equal == null) {
                    found = null;
                    continue;
                }
                if (equal) {
                    found = true;
                    if (!wasJustified) {
                        break;
                    }
                }
                if (wasJustified) {
                    break;
                }
            }
            if (found == null) {
                return null;
            }
            if (this.operator == Operator.NOT_IN_LIST) {
                return !found.booleanValue();
            }
            if (this.operator == Operator.IN_LIST) {
                return found;
            }
            return null;
        }
    }

    /**
     * The actual value must be a Set, or the cast throws. The expected set is copied before
     * retainAll, so the stored payload is never changed.
     */
    private Boolean evaluateSetIntersects(Object obj) {
        if (this.valueType != ValueType.SET) {
            throw new IllegalStateException();
        } else if (this.value == null) {
            return null;
        } else {
            Set set = (Set) this.value;
            if (obj == null) {
                Logger.debug(logTag, strings[40]);
                return null;
            }
            Logger.verbose(logTag, strings[37] + operatorName(this.operator) + strings[38] + obj + strings[39] + set);
            Set set2 = (Set) obj;
            HashSet hashSet = new HashSet(set);
            hashSet.retainAll(set2);
            // The result is true when at least one element is shared; an empty actual set
            // therefore gives false.
            return new Boolean(!hashSet.isEmpty());
        }
    }

    /**
     * The actual value must be a List of Maps. The result is true at the first map that the stored
     * map matches, where a match count of zero or more counts as a match, and false when no map
     * matches, including when the list is empty.
     */
    private Boolean evaluateMapEntries(Object obj) {
        boolean wasJustified = counter != 0;
        if (this.valueType != ValueType.MAP) {
            throw new IllegalStateException();
        } else if (this.operator != Operator.CONTAINS_MATCHING_MAP) {
            Logger.notice(logTag, strings[1] + this.operator);
            return null;
        } else if (this.value == null) {
            return null;
        } else {
            Map map = (Map) this.value;
            // The cast comes before the null check; casting null is allowed, so a null actual
            // still reaches the debug branch.
            List list = (List) obj;
            if (obj == null) {
                Logger.debug(logTag, strings[0]);
                return null;
            }
            Logger.verbose(logTag, strings[4] + operatorName(this.operator) + strings[3] + obj + strings[2] + map);
            PropertyMap propertyMap = new PropertyMap(map);
            for (Map next : (List<Map>) list) {
                if (propertyMap.countMatches(new PropertyMap(next), new EmptyOptions()) >= 0) {
                    return true;
                }
                if (wasJustified) {
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Combines child results with three-valued logic, and an empty child list gives null. AND
     * returns false at the first false child; otherwise any null child, or any child that failed
     * to parse, makes it null. So AND of [null, false] is false and AND of [true, null] is null.
     * OR mirrors this with true.
     */
    private Boolean evaluateCombination(SessionSettings resources) {
        boolean wasJustified = counter != 0;
        if (this.valueType != ValueType.COMPOSITE) {
            throw new IllegalStateException();
        } else if (this.value == null) {
            return null;
        } else {
            List list = (List) this.value;
            if (list.size() < 1) {
                Logger.info(logTag, strings[47]);
                return null;
            } else if (this.operator == Operator.AND) {
                Boolean result = Boolean.valueOf(true);
                for (TargetingRule rule : (List<TargetingRule>) list) {
                    if (rule == null) {
                        result = null;
                        continue;
                    }
                    Boolean ruleResult = rule.evaluate(resources);
                    if (ruleResult == null) {
                        result = null;
                        continue;
                    }
                    if (!ruleResult.booleanValue()) {
                        result = false;
                        if (!wasJustified) {
                            return result;
                        }
                    }
                    if (wasJustified) {
                        return result;
                    }
                }
                return result;
            } else if (this.operator == Operator.OR) {
                Boolean result = Boolean.valueOf(false);
                for (TargetingRule rule : (List<TargetingRule>) list) {
                    if (rule == null) {
                        result = null;
                        continue;
                    }
                    Boolean ruleResult = rule.evaluate(resources);
                    if (ruleResult == null) {
                        result = null;
                        continue;
                    }
                    if (ruleResult.booleanValue()) {
                        result = true;
                        if (!wasJustified) {
                            return result;
                        }
                    }
                    if (wasJustified) {
                        return result;
                    }
                }
                return result;
            } else if (this.operator == Operator.NOT) {
                if (list.size() != 1) {
                    Logger.error(logTag, strings[48]);
                    return null;
                }
                TargetingRule rule = (TargetingRule) list.get(0);
                if (rule == null) {
                    return null;
                }
                Boolean ruleResult = rule.evaluate(resources);
                if (ruleResult == null) {
                    return null;
                }
                return true ^ ruleResult.booleanValue();
            } else if (this.operator != Operator.IS_UNDETERMINED && this.operator != Operator.IS_DETERMINED) {
                return null;
            } else {
                // The determinacy operators never return null once the size check passes: a
                // missing child or a null result counts as undetermined, and any true or false
                // counts as determined.
                if (list.size() != 1) {
                    Logger.error(logTag, strings[46] + operatorName(this.operator) + strings[45]);
                    return null;
                }
                TargetingRule rule = (TargetingRule) list.get(0);
                if (rule == null) {
                    return Boolean.valueOf(this.operator == Operator.IS_UNDETERMINED);
                }
                Boolean ruleResult = rule.evaluate(resources);
                if (ruleResult == null) {
                    return Boolean.valueOf(this.operator == Operator.IS_UNDETERMINED);
                }
                return Boolean.valueOf(this.operator != Operator.IS_UNDETERMINED);
            }
        }
    }

    /**
     * The stored value names a key, not an expected value. IS_NULL treats a missing key, a stored
     * null and a provider exception alike, while EXISTS asks only whether the key is present. The
     * operator checks parse the value as an operator name. A rule with no String value treats the
     * key as absent: IS_NULL, NOT_EXISTS and IS_UNKNOWN_OPERATOR give true, and their opposites
     * give false.
     */
    private Boolean evaluateWithProvider(ValueProvider valueProvider) {
        if (this.value != null && (this.value instanceof String)) {
            if (this.operator == Operator.IS_NULL) {
                return Boolean.valueOf(lookupValue((String) this.value, valueProvider) == null);
            } else if (this.operator == Operator.IS_NOT_NULL) {
                return Boolean.valueOf(lookupValue((String) this.value, valueProvider) != null);
            } else if (this.operator == Operator.EXISTS) {
                return Boolean.valueOf(hasValue((String) this.value, valueProvider));
            } else if (this.operator == Operator.NOT_EXISTS) {
                return Boolean.valueOf(!hasValue((String) this.value, valueProvider));
            } else if (this.operator == Operator.IS_KNOWN_OPERATOR) {
                return Boolean.valueOf(parseOperator((String) this.value) != Operator.UNKNOWN);
            } else if (this.operator == Operator.IS_UNKNOWN_OPERATOR) {
                return Boolean.valueOf(parseOperator((String) this.value) == Operator.UNKNOWN);
            }
            Logger.warn(logTag, strings[43] + operatorName(this.operator));
            return null;
        } else if (this.operator == Operator.IS_NULL || this.operator == Operator.NOT_EXISTS || this.operator == Operator.IS_UNKNOWN_OPERATOR) {
            return true;
        } else {
            if (this.operator == Operator.IS_NOT_NULL || this.operator == Operator.EXISTS || this.operator == Operator.IS_KNOWN_OPERATOR) {
                return false;
            }
            Logger.warn(logTag, strings[44] + operatorName(this.operator));
            return null;
        }
    }

    /**
     * Calls onValueMissing when the target yields null, so the target can react. For composite and
     * lookup rules it throws, which is why toJsonWithValue screens the shape first.
     */
    private Object resolveValue(SessionSettings resources) {
        if (this.valueType == ValueType.SCALAR || this.valueType == ValueType.LIST || this.valueType == ValueType.MAP || this.valueType == ValueType.SET) {
            Object resolved = this.target.getValue(resources);
            if (resolved == null) {
                this.target.onValueMissing();
            }
            return resolved;
        }
        throw new IllegalStateException(strings[25]);
    }

    /**
     * Leaf rules, and composite rules whose children were missing, contribute at most their own
     * URL. Composite rules recurse into each non-null child, so the set collects URLs from the
     * whole tree and duplicates merge.
     */
    private void collectKeys(Set<String> set, SessionSettings namespace) {
        boolean wasCanceled = counter != 0;
        if (this.value == null || this.valueType != ValueType.COMPOSITE) {
            String resolveTargetKey = resolveTargetKey(namespace);
            // Null and empty results are dropped. buildUrl returns null when a placeholder has no
            // replacement, so such keys are left out instead of failing.
            if (resolveTargetKey != null && "".compareTo(resolveTargetKey) != 0) {
                set.add(resolveTargetKey);
                return;
            }
            return;
        }
        for (TargetingRule rule : (List<TargetingRule>) this.value) {
            if (rule != null) {
                rule.collectKeys(set, namespace);
            }
            if (wasCanceled) {
                return;
            }
        }
    }

    /**
     * Only KeyTarget rules produce a URL and all other targets give null. A KeyTarget that has no
     * key, or whose template does not resolve, throws ConfigException through sneakyThrow, so one
     * bad key aborts getKeys.
     */
    private String resolveTargetKey(SessionSettings resources) {
        try {
            if (!(this.target instanceof KeyTarget)) {
                return null;
            }
            String key = KeyTarget.keyOf((KeyTarget) this.target);
            String template = key != null ? (String) this.target.resolve(resources) : null;
            if (template != null) {
                return buildUrl(template, resources.getAttributes(), resources.getVersion());
            }
            throw new ConfigException(strings[42]);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Fills the template's placeholders from the attributes, then adds the version as an encoded
     * query parameter. A template that does not form a valid URL throws MalformedURLException
     * unchecked.
     */
    public static String buildUrl(String baseName, Map<String, Object> replacements, int queryValue) {
        try {
            String substituted = substitutePlaceholders(baseName, replacements);
            if (substituted == null) {
                return null;
            }
            return appendQuery(new URL(substituted), strings[5], Integer.toString(queryValue)).toString();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Replaces each placeholder whose name is in group 1 with its URL-encoded value, and returns
     * null as soon as any placeholder has no entry in the map. URL encoding turns '$' and '\' into
     * percent escapes, so replaceFirst cannot read the value as a group reference.
     */
    static String substitutePlaceholders(String template, Map<String, Object> map) {
        try {
            boolean wasInterrupted = counter != 0;
            Pattern pattern = Pattern.compile(strings[11]);
            String result = template;
            Matcher matcher = pattern.matcher(result);
            while (matcher.find()) {
                Object value = map.get(matcher.group(1));
                if (value == null) {
                    return null;
                }
                String replacement = URLEncoder.encode(value.toString(), strings[10]);
                result = matcher.replaceFirst(replacement);
                // Scanning resumes just past the inserted text, so a value that happens to contain
                // placeholder syntax is not expanded again.
                int resumeAt = matcher.start(0) + replacement.length();
                matcher = pattern.matcher(result);
                matcher.region(resumeAt, result.length());
                if (wasInterrupted) {
                    break;
                }
            }
            return result;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Both the name and the value are URL-encoded before they are added to the URL's text, and the
     * existing query is checked first.
     */
    static URL appendQuery(URL url, String str, String str2) {
        try {
            String query = url.getQuery();
            String str3 = (query != null && query.length() != 0) ? "" : "";
            return new URL(url.toString() + (str3 + URLEncoder.encode(str.toString(), strings[80]) + "" + URLEncoder.encode(str2.toString(), strings[79])));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns a new mutable set on each call, filled by walking the whole rule tree.
     */
    public Set<String> getKeys(SessionSettings resources) {
        HashSet hashSet = new HashSet();
        collectKeys(hashSet, resources);
        return hashSet;
    }

    /**
     * The existence check runs first, so getValue is called only for keys the provider reports. A
     * RuntimeException from the provider is logged and treated as a null value.
     */
    static Object lookupValue(String key, ValueProvider valueProvider) {
        if (!hasValue(key, valueProvider)) {
            return null;
        }
        try {
            Object found = valueProvider.getValue(key);
            if (found == null) {
                Logger.info(logTag, strings[89] + key);
            }
            return found;
        } catch (RuntimeException e) {
            Logger.logThrowable(logTag, strings[87] + key, e);
            Logger.info(logTag, strings[88] + key);
            return null;
        }
    }

    private static boolean hasValue(String key, ValueProvider valueProvider) {
        boolean exists = valueProvider.hasValue(key);
        if (!exists) {
            Logger.info(logTag, strings[26] + key + strings[27]);
        }
        return exists;
    }

    /**
     * Unknown names return UNKNOWN after a notice instead of throwing, so one unrecognised
     * operator does not stop a whole config from parsing.
     */
    static Operator parseOperator(String name) {
        Operator fromString = Operator.fromString(name);
        if (fromString == Operator.UNKNOWN) {
            Logger.notice(logTag, strings[50] + name + strings[49]);
        }
        return fromString;
    }

    /**
     * UNKNOWN is logged but still returns its toString, so serialisation continues.
     */
    static String operatorName(Operator operator) {
        if (operator == Operator.UNKNOWN) {
            Logger.warn(logTag, strings[23] + operator + strings[24]);
        }
        return operator.toString();
    }

    /**
     * Any operator without an entry in operatorTypes, UNKNOWN included, maps to INVALID, and
     * evaluate returns null for such rules.
     */
    static ValueType typeOf(Operator operator) {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        }
        Logger.warn(logTag, strings[85] + operator + strings[84]);
        return ValueType.INVALID;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write throw sneakyThrow(th) so the compiler sees each path end; T is inferred as
        // RuntimeException there, and the unchecked cast lets the original throwable propagate
        // unchanged.
        throw (T) thrown;
    }
}
