package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Superclass of nodes with a key and an enabled flag.
 */
public abstract class FlaggedValue extends ConfigNode {
	
	/**
	 * Key of this node.
	 */
	protected final String name;

	private final boolean enabled;


	public FlaggedValue(final String name, final boolean enabled, final AudienceFilter targeting, final Audience audience) {
		super(targeting, audience);
		this.name = name;
		this.enabled = enabled;
	}

	/**
	 * A key that identifies this node, prefixed by its type name.
	 */
	public String getFullKey() {
		return joinKey(getTypeName(), null, name);
	}

	public abstract Object getPayload();

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	protected void writeFields(final JSONObject ret) throws JSONException {
		ret.put(keys2[0], name);
		if (enabled){
			ret.put(keys2[1], enabled);
		}
	}

	/**
	 * Reads the key of a node as {@link #writeFields} writes it.
	 */
	static String readName(final JSONObject node) throws JSONException {
		return node.getString(keys2[0]);
	}

	/**
	 * Reads the enabled flag of a node as {@link #writeFields} writes it (absent means false).
	 */
	static boolean readEnabled(final JSONObject node) {
		return node.optBoolean(keys2[1], false);
	}

	private static final String[] keys2 = new String[2];
	static {
		final String[] encoded = { "", "" };
		for (int i = 0; i < encoded.length; i++) {
			keys2[i] = decode(encoded[i]);
		}
	}

	// Strings are stored XOR-masked with a repeating five-value mask
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 73;
					break;
				case 1:
					mask = 7;
					break;
				case 2:
					mask = 14;
					break;
				case 3:
					mask = 40;
					break;
				default:
					mask = 32;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
