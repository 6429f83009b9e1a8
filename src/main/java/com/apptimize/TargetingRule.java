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
    static final String logTag = TargetingRule.class.getSimpleName();
    private static final Map<Operator, ValueType> operatorTypes = new HashMap<>();
    private static final Pattern versionPattern;
    public static int counter = 0;

    static {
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

    private ParseContext config;
    private BaseAttribute target;
    private Operator operator;
    private Object value;
    private ValueType valueType;

    private TargetingRule(ValueType valueType2, BaseAttribute target2, Operator operator2, Object value2, ParseContext config2) {
        this.valueType = valueType2;
        this.target = target2;
        this.operator = operator2;
        this.value = value2;
        this.config = config2;
    }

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

    public static TargetingRule fromJson(JSONObject jsonObject, ParseContext context) {
        try {
            boolean wasJustified = counter != 0;
            BaseAttribute target2 = null;
            String str = jsonObject.optString(strings[66], null);
            if (str != null) {
                target2 = new ExpressionTarget(str);
            }
            String str2 = jsonObject.optString(strings[65], null);
            if (str2 != null) {
                target2 = new ValueTarget(str2);
            }
            String str3 = jsonObject.optString(strings[68], null);
            if (str3 != null) {
                target2 = new ListTarget(str3);
            }
            String str4 = jsonObject.optString(strings[61], null);
            if (str4 != null) {
                target2 = new CustomAttribute(str4, context);
            }
            String str5 = jsonObject.optString(strings[62], null);
            if (str5 != null) {
                target2 = new KeyTarget(str5);
            }
            Operator operator2 = parseOperator(jsonObject.optString(strings[69]));
            Object obj = null;
            ValueType typeOf = typeOf(operator2);
            if (typeOf == ValueType.COMPOSITE) {
                JSONArray optJSONArray = jsonObject.optJSONArray(strings[75]);
                if (optJSONArray == null) {
                    obj = null;
                } else {
                    ArrayList arrayList = new ArrayList();
                    for (int i = 0; i != optJSONArray.length(); i++) {
                        try {
                            arrayList.add(fromJson(optJSONArray.getJSONObject(i), context));
                        } catch (Exception e) {
                            arrayList.add(null);
                        }
                        if (wasJustified) {
                            break;
                        }
                    }
                    obj = Collections.unmodifiableList(arrayList);
                }
            } else if (typeOf == ValueType.LIST) {
                JSONArray optJSONArray2 = jsonObject.optJSONArray(strings[72]);
                if (optJSONArray2 == null) {
                    obj = null;
                } else {
                    ArrayList arrayList2 = new ArrayList();
                    for (int i2 = 0; i2 != optJSONArray2.length(); i2++) {
                        if (optJSONArray2.isNull(i2)) {
                            arrayList2.add((String) null);
                        } else {
                            Object obj2 = optJSONArray2.get(i2);
                            if (obj2 instanceof String) {
                                arrayList2.add((String) optJSONArray2.get(i2));
                            } else if (obj2 instanceof Number) {
                                arrayList2.add((Number) optJSONArray2.get(i2));
                            } else {
                                arrayList2.add((String) null);
                            }
                        }
                        if (wasJustified) {
                            break;
                        }
                    }
                    obj = Collections.unmodifiableList(arrayList2);
                }
            } else if (typeOf == ValueType.SET && operator2 == Operator.INTERSECTS) {
                JSONArray optJSONArray3 = jsonObject.optJSONArray(strings[70]);
                if (optJSONArray3 == null) {
                    obj = null;
                } else {
                    HashSet hashSet = new HashSet();
                    for (int i3 = 0; i3 != optJSONArray3.length(); i3++) {
                        if (optJSONArray3.isNull(i3)) {
                            hashSet.add((String) null);
                        } else {
                            Object obj3 = optJSONArray3.get(i3);
                            if (obj3 instanceof String) {
                                hashSet.add((String) optJSONArray3.get(i3));
                            } else if (obj3 instanceof Integer) {
                                hashSet.add(optJSONArray3.get(i3).toString());
                            } else if (obj3 instanceof Number) {
                                hashSet.add(optJSONArray3.get(i3).toString());
                            } else {
                                hashSet.add((String) null);
                            }
                        }
                        if (wasJustified) {
                            break;
                        }
                    }
                    obj = Collections.unmodifiableSet(hashSet);
                }
            } else if (typeOf == ValueType.MAP && operator2 == Operator.CONTAINS_MATCHING_MAP) {
                JSONObject optJSONObject = jsonObject.optJSONObject(strings[71]);
                if (optJSONObject == null) {
                    obj = null;
                } else {
                    obj = Collections.unmodifiableMap(CollectionUtil.castValues(JsonUtil.toMap(optJSONObject), String.class));
                }
            } else if (typeOf == ValueType.SCALAR || typeOf == ValueType.LOOKUP) {
                if (jsonObject.isNull(strings[74])) {
                    obj = null;
                } else {
                    obj = jsonObject.get(strings[67]);
                    if (!(obj instanceof String) && !(obj instanceof Number)) {
                        obj = null;
                    }
                }
            } else {
                Logger.debug(logTag, strings[63]);
                obj = jsonObject.opt(strings[73]);
            }
            if (CollectionUtil.countNonNull(str, str2, str3, str4, str5) > 1) {
                throw new JSONException(strings[64]);
            }
            TargetingRule targetingRule = new TargetingRule(typeOf, target2, operator2, obj, context);
            return targetingRule;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public JSONObject toJson() throws JSONException {
        boolean z = counter != 0;
        JSONObject jSONObject = new JSONObject();
        if (this.target != null) {
            this.target.writeTo(jSONObject);
        }
        jSONObject.put(strings[56], operatorName(this.operator));
        if (this.value == null) {
            return jSONObject;
        }
        if (this.valueType == ValueType.COMPOSITE) {
            JSONArray jSONArray = new JSONArray();
            for (TargetingRule next : (List<TargetingRule>) this.value) {
                if (next == null) {
                    jSONArray.put(JSONObject.NULL);
                } else {
                    jSONArray.put(next.toJson());
                }
                if (z) {
                    break;
                }
            }
            jSONObject.put(strings[52], jSONArray);
            if (!z) {
                return jSONObject;
            }
        }
        if (this.valueType == ValueType.LIST) {
            JSONArray jSONArray2 = new JSONArray();
            for (Object put : (List) this.value) {
                jSONArray2.put(put);
                if (z) {
                    break;
                }
            }
            jSONObject.put(strings[53], jSONArray2);
            if (!z) {
                return jSONObject;
            }
        }
        if (this.valueType == ValueType.SET) {
            JSONArray jSONArray3 = new JSONArray();
            for (Object put2 : (Set) this.value) {
                jSONArray3.put(put2);
                if (z) {
                    break;
                }
            }
            jSONObject.put(strings[55], jSONArray3);
            if (!z) {
                return jSONObject;
            }
        }
        if (this.valueType == ValueType.MAP && this.operator == Operator.CONTAINS_MATCHING_MAP) {
            jSONObject.put(strings[51], new JSONObject((Map) this.value));
            if (!z) {
                return jSONObject;
            }
        }
        jSONObject.put(strings[54], this.value);
        return jSONObject;
    }

    public static JSONArray toJsonArray(List<TargetingRule> list) throws JSONException {
        JSONArray jSONArray = new JSONArray();
        for (TargetingRule json : list) {
            jSONArray.put(json.toJson());
            if (counter != 0) {
                break;
            }
        }
        return jSONArray;
    }

    public JSONObject toJsonWithValue(SessionSettings resources) throws JSONException {
        if (this.valueType != ValueType.SCALAR && this.valueType != ValueType.LIST) {
            return null;
        }
        JSONObject json = toJson();
        json.put(strings[28], this.target == null ? null : resolveValue(resources));
        return json;
    }

    public static Set<TargetingRule> filterMatching(List<TargetingRule> list, SessionSettings resources) {
        boolean wasJustified = counter != 0;
        HashSet hashSet = new HashSet();
        for (TargetingRule next : list) {
            Boolean evaluate = next.evaluate(resources);
            if (evaluate != null && evaluate) {
                hashSet.add(next);
            }
            if (wasJustified) {
                break;
            }
        }
        return hashSet;
    }

    public static Set<TargetingRule> filterNotMatching(List<TargetingRule> list, SessionSettings resources) {
        HashSet hashSet = new HashSet(list);
        hashSet.removeAll(filterMatching(list, resources));
        return hashSet;
    }

    public static JSONArray toJsonArrayFor(Collection<TargetingRule> collection, SessionSettings resources) throws JSONException {
        boolean wasJustified = counter != 0;
        JSONArray jSONArray = new JSONArray();
        for (TargetingRule next : collection) {
            JSONObject jsonWithValue = next.toJsonWithValue(resources);
            if (jsonWithValue != null) {
                jSONArray.put(jsonWithValue);
            }
            if (wasJustified) {
                break;
            }
        }
        return jSONArray;
    }

    public Boolean evaluate(SessionSettings settings) {
        if (this.valueType == ValueType.INVALID) {
            Logger.debug(logTag, strings[78]);
            return null;
        } else if (this.valueType == ValueType.SCALAR || this.valueType == ValueType.LIST || this.valueType == ValueType.MAP || this.valueType == ValueType.SET) {
            if (this.target == null) {
                Logger.notice(logTag, strings[77]);
                return null;
            }
            boolean compareAsVersion = this.target.isVersion(settings);
            Object resolveValue = resolveValue(settings);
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
            return evaluateMapEntries(resolveValue);
        } else if (this.valueType == ValueType.COMPOSITE) {
            return evaluateCombination(settings);
        } else {
            if (this.valueType == ValueType.LOOKUP) {
                return evaluateWithProvider(settings.getSource());
            }
            Logger.error(logTag, strings[76] + this.valueType);
            return null;
        }
    }

    private Boolean evaluateSingle(Object obj, boolean z) {
        if (this.valueType != ValueType.SCALAR) {
            throw new IllegalStateException();
        } else if (obj == null) {
            Logger.debug(logTag, strings[41]);
            return null;
        } else {
            return compareValues(obj, this.operator, this.value, z);
        }
    }

    private static Boolean compareValues(Object obj, Operator operator2, Object obj2, boolean z) {
        if (obj == null) {
            return null;
        }
        if ((obj instanceof Number) && (obj2 instanceof String)) {
            try {
                obj2 = Double.valueOf((String) obj2);
            } catch (NumberFormatException e) {
            }
        }
        if ((obj instanceof String) && (obj2 instanceof Number)) {
            try {
                obj = Double.valueOf((String) obj);
            } catch (NumberFormatException e2) {
            }
        }
        if (obj instanceof String) {
            if (obj2 == null) {
                Logger.warn(logTag, strings[20]);
                return null;
            } else if (obj2 instanceof String) {
                return compareStrings((String) obj, operator2, (String) obj2, z);
            } else {
                Logger.warn(logTag, strings[17] + obj2 + strings[14] + obj2.getClass() + strings[15]);
                return null;
            }
        } else if (obj instanceof Number) {
            if (obj2 == null) {
                Logger.warn(logTag, strings[12]);
                return null;
            } else if (obj2 instanceof Number) {
                return compareDoubles(((Number) obj).doubleValue(), operator2, ((Number) obj2).doubleValue());
            } else {
                Logger.warn(logTag, strings[16] + obj2 + strings[22] + obj2.getClass() + strings[13]);
                return null;
            }
        } else if ((obj instanceof Boolean) && obj2 == null && operator2 == Operator.IS_TRUE) {
            return (Boolean) obj;
        } else {
            if (!(obj instanceof Boolean)) {
                return null;
            }
            if (!(obj2 instanceof String)) {
                return null;
            }
            Boolean valueOf = ((String) obj2).equals(strings[19]) ? Boolean.TRUE : ((String) obj2).equals(strings[18]) ? Boolean.FALSE : null;
            if (valueOf != null) {
                return compareBooleans(((Boolean) obj).booleanValue(), operator2, valueOf.booleanValue());
            }
            Logger.warn(logTag, strings[21] + obj2);
            return null;
        }
    }

    private static Boolean compareBooleans(boolean z, Operator operator2, boolean z2) {
        Logger.verbose(logTag, strings[58] + operatorName(operator2) + strings[57] + z + strings[60] + z2);
        if (operator2 == Operator.EQUALS) {
            return z == z2;
        }
        Logger.warn(logTag, strings[59] + operator2);
        return null;
    }

    private static Boolean compareDoubles(double d, Operator operator2, double d2) {
        Logger.verbose(logTag, strings[83] + operatorName(operator2) + strings[81] + d + strings[82] + d2);
        double d3 = d - d2;
        if (operator2 == Operator.EQUALS) {
            return Boolean.valueOf(Math.abs(d3) < 1.0E-8d);
        } else if (operator2 == Operator.NOT_EQUALS) {
            return Boolean.valueOf(Math.abs(d3) > 1.0E-8d);
        } else if (operator2 == Operator.GREATER_THAN) {
            return Boolean.valueOf(d3 > 1.0E-8d);
        } else if (operator2 == Operator.GREATER_THAN_OR_EQUAL) {
            return Boolean.valueOf(d3 > -1.0E-8d);
        } else if (operator2 == Operator.LESS_THAN) {
            return Boolean.valueOf(d3 < -1.0E-8d);
        } else if (operator2 != Operator.LESS_THAN_OR_EQUAL) {
            return null;
        } else {
            if (d3 < 1.0E-8d) {
                return true;
            }
            return false;
        }
    }

    private static Boolean compareStrings(String str, Operator operator2, String str2, boolean z) {
        Logger.verbose(logTag, strings[8] + operatorName(operator2) + strings[9] + str + strings[7] + str2);
        if (operator2 == Operator.MATCHES_REGEX) {
            return matchesRegex(str, str2);
        }
        if (operator2 == Operator.NOT_MATCHES_REGEX) {
            Boolean matchesRegex = matchesRegex(str, str2);
            if (matchesRegex == null) {
                return null;
            }
            return !matchesRegex.booleanValue();
        } else if (!z) {
            if (operator2 == Operator.EQUALS) {
                return Boolean.valueOf(str.toLowerCase().equals(str2.toLowerCase()));
            } else if (operator2 == Operator.NOT_EQUALS) {
                return Boolean.valueOf(!str.toLowerCase().equals(str2.toLowerCase()));
            } else {
                return null;
            }
        } else {
            boolean z2 = true;
            try {
                if (operator2 == Operator.EQUALS) {
                    return Boolean.valueOf(compareVersions(str, str2) == 0);
                } else if (operator2 == Operator.NOT_EQUALS) {
                    if (compareVersions(str, str2) == 0) {
                        z2 = false;
                    }
                    return Boolean.valueOf(z2);
                } else if (operator2 == Operator.GREATER_THAN) {
                    return Boolean.valueOf(compareVersions(str, str2) > 0);
                } else if (operator2 == Operator.GREATER_THAN_OR_EQUAL) {
                    if (compareVersions(str, str2) < 0) {
                        z2 = false;
                    }
                    return Boolean.valueOf(z2);
                } else if (operator2 == Operator.LESS_THAN) {
                    return Boolean.valueOf(compareVersions(str, str2) < 0);
                } else {
                    if (operator2 == Operator.LESS_THAN_OR_EQUAL) {
                        if (compareVersions(str, str2) > 0) {
                            z2 = false;
                        }
                        return Boolean.valueOf(z2);
                    }
                    return null;
                }
            } catch (NumberFormatException e) {
                Logger.logThrowable(logTag, strings[6], e);
                return null;
            }
        }
    }

    private static Boolean matchesRegex(String str, String str2) {
        try {
            return Boolean.valueOf(Pattern.compile(str2, 2).matcher(str).matches());
        } catch (PatternSyntaxException e) {
            Logger.severe(logTag, strings[86] + str2);
            return null;
        }
    }

    static int compareVersions(String str, String str2) {
        boolean wasInterrupted = counter != 0;
        Matcher matcher = versionPattern.matcher(str);
        Matcher matcher2 = versionPattern.matcher(str2);
        boolean z = true;
        boolean z2 = true;
        while (z || z2) {
            // A version that has run out of parts counts as 0 for the remaining parts.
            int i = 0;
            if (z) {
                z = matcher.find();
                if (z) {
                    i = Integer.parseInt(matcher.group());
                }
            }
            int i2 = 0;
            if (z2) {
                z2 = matcher2.find();
                if (z2) {
                    i2 = Integer.parseInt(matcher2.group());
                }
            }
            if (i < i2) {
                return -1;
            }
            if (i > i2) {
                return 1;
            }
            if (wasInterrupted) {
                break;
            }
        }
        return 0;
    }

    private Boolean evaluateListContains(Object obj, boolean z) {
        boolean wasJustified = counter != 0;
        if (this.valueType != ValueType.LIST) {
            throw new IllegalStateException();
        } else if (this.value == null) {
            return null;
        } else {
            List list = (List) this.value;
            if (obj == null) {
                Logger.debug(logTag, strings[31]);
                return null;
            }
            Logger.verbose(logTag, strings[30] + operatorName(this.operator) + strings[36] + obj + strings[29] + list);
            Boolean valueOf = Boolean.valueOf(false);
            for (Object next : list) {
                if (next == null) {
                    valueOf = null;
                    Logger.verbose(logTag, strings[35] + obj + strings[34]);
                    continue;
                }
                if (obj.equals(next)) {
                    valueOf = true;
                    Logger.verbose(logTag, strings[33] + obj + strings[32] + next);
                    if (!wasJustified) {
                        break;
                    }
                }
                Boolean compareValues = compareValues(obj, Operator.EQUALS, next, z);
                if (compareValues == null) {
                    valueOf = null;
                    continue;
                }
                if (compareValues) {
                    valueOf = true;
                    if (!wasJustified) {
                        break;
                    }
                }
                if (wasJustified) {
                    break;
                }
            }
            if (valueOf == null) {
                return null;
            }
            if (this.operator == Operator.NOT_IN_LIST) {
                return !valueOf.booleanValue();
            }
            if (this.operator == Operator.IN_LIST) {
                return valueOf;
            }
            return null;
        }
    }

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
            return new Boolean(!hashSet.isEmpty());
        }
    }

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
                Boolean valueOf = Boolean.valueOf(true);
                for (TargetingRule targetingRule : (List<TargetingRule>) list) {
                    if (targetingRule == null) {
                        valueOf = null;
                        continue;
                    }
                    Boolean evaluate2 = targetingRule.evaluate(resources);
                    if (evaluate2 == null) {
                        valueOf = null;
                        continue;
                    }
                    if (!evaluate2.booleanValue()) {
                        valueOf = false;
                        if (!wasJustified) {
                            return valueOf;
                        }
                    }
                    if (wasJustified) {
                        return valueOf;
                    }
                }
                return valueOf;
            } else if (this.operator == Operator.OR) {
                Boolean valueOf2 = Boolean.valueOf(false);
                for (TargetingRule targetingRule2 : (List<TargetingRule>) list) {
                    if (targetingRule2 == null) {
                        valueOf2 = null;
                        continue;
                    }
                    Boolean evaluate = targetingRule2.evaluate(resources);
                    if (evaluate == null) {
                        valueOf2 = null;
                        continue;
                    }
                    if (evaluate.booleanValue()) {
                        valueOf2 = true;
                        if (!wasJustified) {
                            return valueOf2;
                        }
                    }
                    if (wasJustified) {
                        return valueOf2;
                    }
                }
                return valueOf2;
            } else if (this.operator == Operator.NOT) {
                if (list.size() != 1) {
                    Logger.error(logTag, strings[48]);
                    return null;
                }
                TargetingRule targetingRule3 = (TargetingRule) list.get(0);
                if (targetingRule3 == null) {
                    return null;
                }
                Boolean evaluate3 = targetingRule3.evaluate(resources);
                if (evaluate3 == null) {
                    return null;
                }
                return true ^ evaluate3.booleanValue();
            } else if (this.operator != Operator.IS_UNDETERMINED && this.operator != Operator.IS_DETERMINED) {
                return null;
            } else {
                if (list.size() != 1) {
                    Logger.error(logTag, strings[46] + operatorName(this.operator) + strings[45]);
                    return null;
                }
                TargetingRule targetingRule4 = (TargetingRule) list.get(0);
                if (targetingRule4 == null) {
                    return Boolean.valueOf(this.operator == Operator.IS_UNDETERMINED);
                }
                Boolean evaluate4 = targetingRule4.evaluate(resources);
                if (evaluate4 == null) {
                    return Boolean.valueOf(this.operator == Operator.IS_UNDETERMINED);
                }
                return Boolean.valueOf(this.operator != Operator.IS_UNDETERMINED);
            }
        }
    }

    private Boolean evaluateWithProvider(ValueProvider valueProvider) {
        if (this.value != null && (this.value instanceof String)) {
            if (this.operator == Operator.IS_NULL) {
                Boolean valueOf = Boolean.valueOf(lookupValue((String) this.value, valueProvider) == null);
                return valueOf;
            } else if (this.operator == Operator.IS_NOT_NULL) {
                Boolean valueOf2 = Boolean.valueOf(lookupValue((String) this.value, valueProvider) != null);
                return valueOf2;
            } else if (this.operator == Operator.EXISTS) {
                Boolean valueOf3 = Boolean.valueOf(hasValue((String) this.value, valueProvider));
                return valueOf3;
            } else if (this.operator == Operator.NOT_EXISTS) {
                Boolean valueOf4 = Boolean.valueOf(!hasValue((String) this.value, valueProvider));
                return valueOf4;
            } else if (this.operator == Operator.IS_KNOWN_OPERATOR) {
                Boolean valueOf5 = Boolean.valueOf(parseOperator((String) this.value) != Operator.UNKNOWN);
                return valueOf5;
            } else if (this.operator == Operator.IS_UNKNOWN_OPERATOR) {
                Boolean valueOf6 = Boolean.valueOf(parseOperator((String) this.value) == Operator.UNKNOWN);
                return valueOf6;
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

    private void collectKeys(Set<String> set, SessionSettings namespace) {
        boolean wasCanceled = counter != 0;
        if (this.value == null || this.valueType != ValueType.COMPOSITE) {
            String resolveTargetKey = resolveTargetKey(namespace);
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

    private String resolveTargetKey(SessionSettings resources) {
        try {
            if (!(this.target instanceof KeyTarget)) {
                return null;
            }
            String key = KeyTarget._access$300((KeyTarget) this.target);
            String str = key != null ? (String) this.target.resolve(resources) : null;
            if (str != null) {
                return buildUrl(str, resources.getAttributes(), resources.getVersion());
            }
            throw new ConfigException(strings[42]);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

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

    static String substitutePlaceholders(String str, Map<String, Object> map) {
        try {
            boolean wasInterrupted = counter != 0;
            Pattern compile = Pattern.compile(strings[11]);
            String str2 = str;
            Matcher matcher = compile.matcher(str2);
            while (matcher.find()) {
                Object obj = map.get(matcher.group(1));
                if (obj == null) {
                    return null;
                }
                String replacement = URLEncoder.encode(obj.toString(), strings[10]);
                str2 = matcher.replaceFirst(replacement);
                int resumeAt = matcher.start(0) + replacement.length();
                matcher = compile.matcher(str2);
                matcher.region(resumeAt, str2.length());
                if (wasInterrupted) {
                    break;
                }
            }
            return str2;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    static URL appendQuery(URL url, String str, String str2) {
        try {
            String query = url.getQuery();
            String str3 = (query != null && query.length() != 0) ? "" : "";
            return new URL(url.toString() + (str3 + URLEncoder.encode(str.toString(), strings[80]) + "" + URLEncoder.encode(str2.toString(), strings[79])));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public Set<String> getKeys(SessionSettings resources) {
        HashSet hashSet = new HashSet();
        collectKeys(hashSet, resources);
        return hashSet;
    }

    private static Object lookupValue(String str, ValueProvider valueProvider) {
        if (!hasValue(str, valueProvider)) {
            return null;
        }
        try {
            Object found = valueProvider.getValue(str);
            if (found == null) {
                Logger.info(logTag, strings[89] + str);
            }
            return found;
        } catch (RuntimeException e) {
            Logger.logThrowable(logTag, strings[87] + str, e);
            Logger.info(logTag, strings[88] + str);
            return null;
        }
    }

    private static boolean hasValue(String str, ValueProvider valueProvider) {
        boolean exists = valueProvider.hasValue(str);
        if (!exists) {
            Logger.info(logTag, strings[26] + str + strings[27]);
        }
        return exists;
    }

    static Operator parseOperator(String str) {
        Operator fromString = Operator.fromString(str);
        if (fromString == Operator.UNKNOWN) {
            Logger.notice(logTag, strings[50] + str + strings[49]);
        }
        return fromString;
    }

    static String operatorName(Operator operator2) {
        if (operator2 == Operator.UNKNOWN) {
            Logger.warn(logTag, strings[23] + operator2 + strings[24]);
        }
        return operator2.toString();
    }

    static ValueType typeOf(Operator operator2) {
        if (operatorTypes.containsKey(operator2)) {
            return operatorTypes.get(operator2);
        }
        Logger.warn(logTag, strings[85] + operator2 + strings[84]);
        return ValueType.INVALID;
    }

    static Object access$100(String str, ValueProvider valueProvider) {
        return lookupValue(str, valueProvider);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
