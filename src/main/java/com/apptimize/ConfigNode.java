package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the base class Node for various types. The type of a Node is encoded as a String by its "getTypeName()". 
 */
public abstract class ConfigNode implements Describable, Node {

	static final String TAG = ConfigNode.class.getSimpleName();

	// < ---------------- INSTANCE VARIABLES and INSTANCE CONSTRUCTOR ---------------- >
	private AudienceFilter targeting;
	private Audience audience;

    public static int count = 0;

	ConfigNode(AudienceFilter targeting, Audience audience) {
        this.targeting = targeting;
        this.audience = audience;
	}

	public abstract String getTypeName();

	public void collectFilters(final List<RuleSet> filters) {
	}

	@Override
	public List<TargetingRule> getTargets() {
		return targeting.getRules();
	}

	@Override
	public List<TargetingRule> getAudiences() {
        return audience.getRules();
	}

	// < ---------------- JSON PARSER ---------------- >

	/**
	 * Gives the serialized JSON version of this. No specific order of keys is guaranteed.
	 */
	public JSONObject toJson() throws JSONException {

        // FallbackNodes are an exception, handled more simply
        if (this instanceof FallbackNode) {
            return FallbackNode.rawJsonOf((FallbackNode)this);
        }

		final JSONObject ret = new JSONObject();

        targeting.writeTo(ret);

        audience.writeTo(ret);

		ret.put(keys[19], getTypeName());

		// The subclasses take care of their own keys
		writeFields(ret);

		return ret;
	}

	protected abstract void writeFields(final JSONObject ret) throws JSONException;

	/**
	 * Parse a single ConfigNode from a JSON object.
	 * 
	 * @param node
	 * @return the parsed node, or a FallbackNode if the type is not recognized or a required
	 *         property is missing.
	 */
	public static ConfigNode fromJson(final JSONObject node, final ParseContext parseContext) {
		try { // The whole method is wrapped in a try/catch that returns a FallbackNode, just in case

			final String typeName = node.getString(keys[9]);

            AudienceFilter targeting = AudienceFilter.fromJson(node, parseContext);

            Audience audiences = Audience.fromJson(node, parseContext);

			if (keys[14].equals(typeName)) {

				String key = node.getString(keys[16]);
				final String payload = node.getString(keys[10]);
				return new StringNode(key, payload, FlaggedValue.readEnabled(node), targeting, audiences);

			} else if (keys[6].equals(typeName)) {
				return ListNode.fromJson(node, targeting, audiences);
			} else if (keys[7].equals(typeName)) {
				return NumberNode.fromJson(node, targeting, audiences);
			} else if (keys[11].equals(typeName)) {
				return BooleanNode.fromJson(node, targeting, audiences);
			} else if (keys[13].equals(typeName)) {
				return ObjectNode.fromJson(node, targeting, audiences);
			} else if (keys[15].equals(typeName)) {
				return ArrayNode.fromJson(node, targeting, audiences);
			} else if (keys[18].equals(typeName)) {
				return NullNode.fromJson(node, targeting, audiences);
			} else if (keys[12].equals(typeName)) {
				return new FilterNode(RuleSet.fromJson(node), targeting, audiences);
			} else { //bad typeName
				Logger.warn(TAG, keys[17] + node);
				return new FallbackNode(node, null);
			}

		} catch (JSONException e) { // required properties were missing
			Logger.warn(TAG, keys[8] + node + " " + e);
			return new FallbackNode(node, null);
		}
	}

	// < ---------------- KEYS, keys and utilities ---------------- >

	/**
	 * Join sub-keys.
	 */
	public static String joinKey(final String a, final String b, final String c) {
		if (b != null) {
			return a + "" + b + "" + c;
		}
		return a + "" + c;
	}

	/**
	 * Reformats a full key into a readable name. Returns the key unchanged if it cannot be split.
	 */
	public static String formatKeyName(final String key) {
		final String[] split = key.split("", 2);
		if (split.length <= 1) {
			Logger.debug(TAG, keys[3]);
			return key;
		}

		final String local = split[0];
		final String[] localSplit = local.split("", 2);
		if (localSplit.length < 2) {
			return "" + split[1] + keys[0] + local;
		}
		if (localSplit[0].equals(keys[4])) {
			return "" + split[1] + keys[2] + localSplit[1] + "";
		}
		return "" + split[1] + keys[5] + localSplit[0] + keys[1] + localSplit[1] + "";
	}

	/**
	 * used for tree operations
	 */
	@Override
	public boolean accept(final ItemMatcher itemMatcher) {
		return itemMatcher.matches(this);
	}

	/**
	 * used for tree operations
	 */
	@Override
	public List<Node> getChildren() {
		return Collections.<Node> emptyList();
	}

	final static String[] keys = new String[20];

	static {
		final String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};
		for (int i = 0; i < encoded.length; i++) {
			keys[i] = decode(encoded[i]);
		}
	}

	// Strings are stored XOR-masked with a repeating five-value mask
	private static String decode(final String encoded) {
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 99;
					break;
				case 1:
					mask = 20;
					break;
				case 2:
					mask = 88;
					break;
				case 3:
					mask = 39;
					break;
				default:
					mask = 57;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
