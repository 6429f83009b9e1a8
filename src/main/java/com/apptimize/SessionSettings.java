/*
 * An immutable value holding a session's source, its attribute and metadata maps, boolean flags, a
 * list of entry maps, tag sets, SDK state and a version, plus a timestamp. Each with method builds
 * a full copy through the constructor and then calls withTime, so the timestamp carries over into
 * the copy. The constructor copies the maps and each entry map and wraps them as unmodifiable.
 * Equality and hashing use every field except the timestamp.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An object containing dynamic session-specific settings.
 */
public class SessionSettings {

    private final ValueProvider source;
    private final Map<String, Object> attributes;
    private final Map<String, Object> metadata;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> entries;
    private final Map<String, Set<String>> tagSets;
    private final SdkConfig sessionState;
    private final int version;
    /**
     * Not a constructor argument: it starts at 0 and is set only by withTime, on a fresh copy.
     */
    private long time;

    /**
     * Decoded once at class load with a five-mask cycle; for example, position 6 uses 6 % 5 = 1,
     * which selects mask 47.
     */
    private final static String FORMAT;
    static {
        // the format string is stored XOR-obfuscated
        final char[] charArray = "".toCharArray();
        for (int pos = 0; pos < charArray.length; pos++) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 1;
                    break;
                case 1:
                    mask = 47;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 44;
                    break;
                default:
                    mask = 62;
                    break;
            }
            charArray[pos] = (char) (charArray[pos] ^ mask);
        }
        FORMAT = new String(charArray).intern();
    }

    public SessionSettings(ValueProvider source, Map<String, Object> attributes, Map<String, Object> metadata, Map<String, Boolean> flags, List<Map<String, Object>> entries, Map<String, Set<String>> tagSets, SdkConfig sessionState, int version) {
        int i = TargetingRule.counter;
        this.source = source;
        // The HashMap copy constructor throws NullPointerException for a null map, so these
        // arguments must be non-null. The copies are shallow, so values, including the Set values
        // of tagSets, stay shared.
        this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
        this.metadata = Collections.unmodifiableMap(new HashMap<>(metadata));
        this.flags = Collections.unmodifiableMap(new HashMap<>(flags));
        final List<Map<String, Object>> copies = new ArrayList<>();
        final Iterator<Map<String, Object>> iterator = entries.iterator();
        Map<String, Object> entry;
        do {
            if (!iterator.hasNext()) {
                break;
            }
            entry = iterator.next();
            // Each entry map is copied too, so later changes to the caller's entry maps do not
            // affect this object.
            copies.add(new HashMap<>(entry));
        } while (i == 0);
        this.entries = Collections.unmodifiableList(copies);
        this.tagSets = Collections.unmodifiableMap(new HashMap<>(tagSets));
        this.version = version;
        // sessionState, like source, is kept by reference and not copied.
        this.sessionState = sessionState;
        if (BuildControl.mode != 0) {
            i++;
            TargetingRule.counter = i;
        }
    }

    public SessionSettings withFlags(Map<String, Boolean> flags) {
        // Passing through withTime keeps the current timestamp; calling the constructor alone
        // would reset it to 0.
        return new SessionSettings(source, attributes, metadata, flags, entries, tagSets, sessionState, version).withTime(time);
    }

    public SessionSettings withTagSets(Map<String, Set<String>> tagSets) {
        return new SessionSettings(source, attributes, metadata, flags, entries, tagSets, sessionState, version).withTime(time);
    }

    public SessionSettings withVersion(int version) {
        return new SessionSettings(source, attributes, metadata, flags, entries, tagSets, sessionState, version).withTime(time);
    }

    /** A copy whose entries are the given samples. */
    public SessionSettings withSamples(List<Map<String, Object>> samples) {
        // The samples replace the entries and are copied the same way the constructor copies any
        // entry list.
        return new SessionSettings(source, attributes, metadata, flags, samples, tagSets, sessionState, version).withTime(time);
    }

    /** A copy taken at the given time (ms). */
    public SessionSettings withTime(long time) {
        // time is the only non-final field, so it is set on a new copy and this instance stays
        // unchanged.
        SessionSettings copy = new SessionSettings(source, attributes, metadata, flags, entries, tagSets, sessionState, version);
        copy.time = time;
        return copy;
    }

    public ValueProvider getSource() {
        return source;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

    public Map<String, Set<String>> getTagSets() {
        return tagSets;
    }

    public SdkConfig getSessionState() {
        return sessionState;
    }

    public List<Map<String, Object>> getEntries() {
        return entries;
    }

    public int getVersion() {
        return version;
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SessionSettings)) {
            return false;
        }
        SessionSettings that = (SessionSettings)other;
        // Attributes and metadata are compared through ListUtil.equalMaps, the other collections
        // through their own equals; time is left out, matching hashCode.
        return this.source.equals(that.getSource()) && ListUtil.equalMaps(attributes, that.getAttributes()) && ListUtil.equalMaps(metadata, that.getMetadata()) && flags.equals(that.getFlags()) && entries.equals(that.getEntries()) && tagSets.equals(that.getTagSets()) && sessionState.equals(that.getSessionState()) && this.version == that.getVersion();
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, attributes, metadata, flags, entries, tagSets, sessionState, version);
    }

    @Override
    public String toString() {
        // FORMAT receives seven arguments: the identity string from Object.toString, then source,
        // attributes, metadata, flags, entries and version. tagSets, sessionState and time are not
        // passed.
        return String.format(FORMAT, super.toString(), source, attributes, metadata, flags, entries, version);
    }

}
