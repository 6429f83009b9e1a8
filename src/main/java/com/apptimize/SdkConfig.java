/*
 * Holds immutable SDK settings: four optional interval values, several string lists, an attribute
 * map and a category list, with every collection copied into an unmodifiable one on construction.
 * Instances come from fromJson, which turns absent or zero numbers into null, or from the DEFAULT
 * and EMPTY constants, and toJson writes them back out. JSON keys, log text and the category names
 * that getEventTypes maps onto EventType values are drawn from tables decoded at class
 * initialization. equals compares every field, and isDefault uses it to test against DEFAULT;
 * getHash exposes a hash built from the four name lists only.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the SDK configuration values.
 */
public class SdkConfig
    implements Serializable
{
    private static final String tag = SdkConfig.class.getSimpleName();

    /**
     * Null means unset; DEFAULT fills the four intervals through TimeUnit conversions to
     * milliseconds.
     */
    final Long eventTimeout;
    final Long sessionTimeout;
    final Long pollInterval;
    final Long refreshInterval;
    final List<String> eventNames;
    final List<String> actionNames;
    final List<String> tags;
    final List<String> featureNames;
    final Map<String, String> attributes;
    final List<String> categories;

    /**
     * Built by CryptoUtils.hashLists from the constructor arguments eventNames, actionNames, tags
     * and featureNames, so attributes and categories never change it.
     */
    private final String hash;

    /**
     * These single-element lists and attributeDefaults serve as the name lists and attributes of
     * both DEFAULT and EMPTY.
     */
    static final List<String> eventKeys =
        Collections.unmodifiableList(Collections.singletonList(
            decode("")
        ));
    static final List<String> sessionKeys =
        Collections.unmodifiableList(Collections.singletonList(
                decode("")
        ));
    static final List<String> userKeys =
        Collections.unmodifiableList(Collections.singletonList(
                decode("")
        ));
    static final List<String> deviceKeys =
        Collections.unmodifiableList(Collections.singletonList(
                decode("")
        ));
    static final Map<String, String> attributeDefaults =
        Collections.unmodifiableMap(Collections.singletonMap(decode(""), decode("")));

    /**
     * Configuration with the built-in default values.
     */
    public static final SdkConfig DEFAULT = new SdkConfig(
        TimeUnit.MINUTES.toMillis(10),
        TimeUnit.DAYS.toMillis(1),
        TimeUnit.MINUTES.toMillis(2),
        TimeUnit.HOURS.toMillis(2),
        eventKeys,
        sessionKeys,
        userKeys,
        deviceKeys,
        attributeDefaults,
        new ArrayList<String>()
    );
    /**
     * Unlike DEFAULT, whose intervals are 600000, 86400000, 120000 and 7200000 ms, this leaves
     * every interval and the categories null. A null categories list makes getEventTypes return
     * all mapped types, while DEFAULT's empty list yields only APP_INITIALIZED.
     */
    public static final SdkConfig EMPTY = new SdkConfig(null, null, null, null, eventKeys, sessionKeys, userKeys, deviceKeys, attributeDefaults, null);

    /**
     * Category name to the event types it enables, read only by getEventTypes; one category can
     * enable several types.
     */
    private static final Map<String, EventType[]> eventTypesByName = new HashMap<>();
    static {
        eventTypesByName.put(decode(""), new EventType[]{EventType.LOCALE_CHANGED});
        eventTypesByName.put(decode(""), new EventType[]{EventType.CALENDAR_CHANGED});
        eventTypesByName.put(decode(""), new EventType[]{EventType.CONNECTIVITY_CHANGED});
        eventTypesByName.put(decode(""), new EventType[]{EventType.START_FRAGMENT, EventType.STOP_FRAGMENT});
        eventTypesByName.put(decode(""), new EventType[]{EventType.SIGNIFICANT_TIME_CHANGED});
        eventTypesByName.put(decode(""), new EventType[]{EventType.TIMEZONE_CHANGED});
        eventTypesByName.put(decode(""), new EventType[]{EventType.APP_IN_BACKGROUND, EventType.APP_IN_FOREGROUND, EventType.START_ACTIVITY});
    }

    /**
     * The hash is computed from the arguments as passed, while the fields hold unmodifiable
     * copies, so later changes to the caller's collections do not reach this object.
     */
    SdkConfig(
        Long eventTimeout,
        Long sessionTimeout,
        Long pollInterval,
        Long refreshInterval,
        List<String> eventNames,
        List<String> actionNames,
        List<String> tags,
        List<String> featureNames,
        Map<String, String> attributes,
        List<String> categories)
    {
        this.eventTimeout = eventTimeout;
        this.sessionTimeout = sessionTimeout;
        this.pollInterval = pollInterval;
        this.refreshInterval = refreshInterval;
        this.eventNames = copyList(eventNames);
        this.actionNames = copyList(actionNames);
        this.tags = copyList(tags);
        this.featureNames = copyList(featureNames);
        this.attributes = copyMap(attributes);
        this.hash = CryptoUtils.hashLists(eventNames, actionNames, tags, featureNames);

        this.categories = copyList(categories);
    }

    /**
     * A null list stays null, which keeps "absent" distinct from "empty" for toJson, equals and
     * getEventTypes.
     */
    private static List<String> copyList(List<String> list) {
        if (list == null) return null;
        return Collections.unmodifiableList(new ArrayList<>(list));
    }

    private static Map<String, String> copyMap(Map<String, String> map) {
        if (map == null) return null;
        return Collections.unmodifiableMap(new HashMap<>(map));
    }

    /**
     * optLong returns 0 for a missing or non-numeric key, so 0 serves as the unset marker and
     * becomes null; an explicit 0 in the JSON is treated the same way. Exceptions from
     * parseStringList reach the caller undeclared.
     */
    public static SdkConfig fromJson(JSONObject jsonConfig) {
        Long eventTimeout = jsonConfig.optLong(strings[28]);
        if (eventTimeout == 0) eventTimeout = null;
        Long sessionTimeout = jsonConfig.optLong(strings[30]);
        if (sessionTimeout == 0) sessionTimeout = null;
        Long pollInterval = jsonConfig.optLong(strings[31]);
        if (pollInterval == 0) pollInterval = null;
        Long maxAge = jsonConfig.optLong(strings[25]);
        if (maxAge == 0) maxAge = null;
        List<String> eventNames = parseStringList(jsonConfig, strings[27]);
        List<String> actionNames = parseStringList(jsonConfig, strings[26]);
        List<String> tags = parseStringList(jsonConfig, strings[24]);
        List<String> featureNames = parseStringList(jsonConfig, strings[29]);
        List<String> categories = parseStringList(jsonConfig, strings[23]);
        Map<String, String> attributes = parseMap(jsonConfig, strings[22]);

        return new SdkConfig(
            eventTimeout,
            sessionTimeout,
            pollInterval,
            maxAge,
            eventNames,
            actionNames,
            tags,
            featureNames,
            attributes,
            categories);
    }

    /**
     * Returns null when the key is missing or not an array, and an empty list for an empty array.
     * A null or empty element raises ConfigException; for ["a", ""] the check fails at index 1.
     * That exception and any other throwable are rethrown unchecked through sneakyThrow.
     */
    private static List<String> parseStringList(JSONObject rootObject, String key) {
        try {
            JSONArray names = rootObject.optJSONArray(key);
            List<String> list = null;

            if (names != null) {
                list = new ArrayList<>();

                for (int i = 0; i < names.length(); i++) {
                    String name = names.getString(i);
                    if (name == null || "".equals(name)) {
                        throw new ConfigException(strings[21]);
                    }

                    list.add(name);
                }
            }
            return list;
        } catch (Throwable e) {
            // checked exceptions are passed on undeclared
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns null when no JSON object sits under the key; conversion of the object is left to
     * JsonUtil.toMap.
     */
    private static Map<String, String> parseMap(JSONObject rootObject, String key) {
        Map<String,String> map = null;
        JSONObject attr = rootObject.optJSONObject(key);
        if (attr != null) {
            map = JsonUtil.toMap(attr);
        }
        return map;
    }

    /**
     * Only non-null fields are written, so an unset field is missing from the output rather than
     * stored as null; lists become arrays in their order, and attributes a nested object.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        if (eventTimeout != null) {
            object.put(strings[16], eventTimeout);
        }
        if (sessionTimeout != null) {
            object.put(strings[14], sessionTimeout);
        }
        if (pollInterval != null) {
            object.put(strings[20], pollInterval);
        }
        if (refreshInterval != null) {
            object.put(strings[13], refreshInterval);
        }
        if (eventNames != null) {
            JSONArray eventsJson = new JSONArray();
            for (String event : eventNames) {
                eventsJson.put(event);
            }
            object.put(strings[19], eventsJson);
        }
        if (actionNames != null) {
            JSONArray actionsJson = new JSONArray();
            for (String action : actionNames) {
                actionsJson.put(action);
            }
            object.put(strings[12], actionsJson);
        }
        if (tags != null) {
            JSONArray tagsJson = new JSONArray();
            for (String tag : tags) {
                tagsJson.put(tag);
            }
            object.put(strings[18], tagsJson);
        }
        if (featureNames != null) {
            JSONArray featuresJson = new JSONArray();
            for (String feature : featureNames) {
                featuresJson.put(feature);
            }
            object.put(strings[11], featuresJson);
        }
        if (attributes != null) {
            JSONObject attributesJson = new JSONObject();
            for (Map.Entry<String, String> attr : attributes.entrySet()) {
                attributesJson.put(attr.getKey(), attr.getValue());
            }
            object.put(strings[17], attributesJson);
        }
        if (categories != null) {
            object.put(strings[15], new JSONArray(categories));
        }

        return object;
    }

    public Long getEventTimeout() { return eventTimeout; }
    public Long getSessionTimeout() { return sessionTimeout; }
    public Long getPollInterval() { return pollInterval; }
    public Long getRefreshInterval() { return refreshInterval; }
    public List<String> getEventNames() { return eventNames; }
    public List<String> getActionNames() { return actionNames; }
    public List<String> getTags() { return tags; }
    public List<String> getFeatureNames() { return featureNames; }
    public Map<String, String> getAttributes() { return attributes; }

    public String getHash() {
        return hash;
    }

    /**
     * True only when every field matches DEFAULT's, including its empty categories list; EMPTY is
     * therefore not default, because its intervals are null.
     */
    public boolean isDefault() {
        return equals(DEFAULT);
    }

    /**
     * Accepts any SdkConfig, subclasses included. Lists and the attribute map are compared through
     * ListUtil rather than their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SdkConfig)) return false;
        SdkConfig that = (SdkConfig)o;
        return Objects.equals(this.eventTimeout, that.getEventTimeout()) &&
                Objects.equals(this.sessionTimeout, that.getSessionTimeout()) &&
                Objects.equals(this.pollInterval, that.getPollInterval()) &&
                Objects.equals(this.refreshInterval, that.getRefreshInterval()) &&
                ListUtil.equalLists(this.eventNames, that.getEventNames()) &&
                ListUtil.equalLists(this.actionNames, that.getActionNames()) &&
                ListUtil.equalLists(this.tags, that.getTags()) &&
                ListUtil.equalLists(this.featureNames, that.getFeatureNames()) &&
                ListUtil.equalMaps(this.attributes, that.getAttributes()) &&
                ListUtil.equalLists(this.categories, that.categories);
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventTimeout, sessionTimeout, pollInterval, refreshInterval, eventNames, actionNames, tags,
                featureNames, attributes, categories);
    }

    /**
     * The field labels come from the decoded table, and the hash value is closed by a quote before
     * the brace.
     */
    @Override
    public String toString() {
        return strings[10] + eventTimeout +
                strings[5] + sessionTimeout +
                strings[7] + pollInterval +
                strings[3] + refreshInterval +
                strings[9] + eventNames +
                strings[2] + actionNames +
                strings[0] + tags +
                strings[1] + featureNames +
                strings[8] + attributes +
                strings[6] + categories +
                strings[4] + hash + '\'' +
                '}';
    }

    /**
     * APP_INITIALIZED is always present. With null categories, every type in eventTypesByName is
     * added. Otherwise, only the listed categories contribute, and unknown names are logged and
     * skipped; an empty list therefore gives just APP_INITIALIZED. The returned set is a fresh
     * mutable HashSet on every call.
     */
    public Set<EventType> getEventTypes() {
        Set<EventType> matchedTypes = new HashSet<>();
        matchedTypes.add(EventType.APP_INITIALIZED);
        if (categories == null) {
            for (EventType[] types : eventTypesByName.values()) {
                matchedTypes.addAll(Arrays.asList(types));
            }
        } else {
            for (String category : categories) {
                EventType[] types = eventTypesByName.get(category);
                if (types == null) {
                    Logger.warn(tag, strings[32] + category);
                } else {
                    matchedTypes.addAll(Arrays.asList(types));
                }
            }
        }
        return matchedTypes;
    }

    /**
     * A one-character input has that char XORed with 3 before the cyclic pass in fromXorChars;
     * longer inputs are returned as their plain char array.
     */
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 3);
        }
        return chars;
    }

    /**
     * Works in place on the given array, XORing with keys that cycle by position modulo 5;
     * position 6 gives 6 % 5 = 1, so its key is 20.
     */
    private static String fromXorChars(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            final int key;
            switch (i % 5) {
                case 0: key = 78; break;
                case 1: key = 20; break;
                case 2: key = 11; break;
                case 3: key = 78; break;
                default: key = 3; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }


    /**
     * Declared after the static fields that call decode; those earlier calls work because decode
     * reads no static state. fromJson, toJson, toString, parseStringList and getEventTypes index
     * into it.
     */
    private static final String[] strings;
    static {
        strings = new String[]{
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
        };
    }

    /**
     * Applies the single-character step first, then the positional XOR.
     */
    private static String decode(String input) {
        return fromXorChars(toXorChars(input));
    }

    /**
     * Lets parseStringList pass on checked exceptions without declaring them; the RuntimeException
     * return type exists only so callers can write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
