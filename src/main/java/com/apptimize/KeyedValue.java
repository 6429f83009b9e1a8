/*
 * Adds a string value to a named, flagged node: the value becomes the middle part of the full key,
 * and it is written to JSON after the name and enabled flag that the parent writes.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KeyedValue extends FlaggedValue {
	protected final String value;
	
	public KeyedValue(final String key, final String value, final boolean enabled, final AudienceFilter targeting, final Audience audience) {
		super(key, enabled, targeting, audience);
		this.value = value;
	}
	
	@Override
	public String getFullKey() {
		// The parent passes null here, so joinKey skips the middle part; passing value instead
		// means a null value yields the same key as the parent.
		return joinKey(getTypeName(), value, this.name);
	}
	
	@Override
	protected void writeFields(final JSONObject ret) throws JSONException {
		super.writeFields(ret);
		ret.put(valueKey, value);
	}
	
	public String getValue() {
		return value;
	}
	
	private final static String valueKey;
	
	static {
		final String k0 = "";
		valueKey = decode(k0);
	}

	// Strings are stored XOR-masked with a repeating five-value mask
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 62;
					break;
				case 1:
					mask = 101;
					break;
				case 2:
					mask = 101;
					break;
				case 3:
					mask = 114;
					break;
				default:
					mask = 67;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
