package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Checksums and hashes that come out the same in every process for the same content.
 */
final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Feeds the eight bytes of a long (big-endian) into a checksum.
     */
    static void updateWithLong(Checksum checksum, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            checksum.update((int) (value >>> shift) & 0xff);
        }
    }

    /**
     * Checksum of a set's elements that does not depend on their order: the sum of each element's CRC32.
     */
    static long checksumOf(Set<?> values) {
        long sum = 0;
        for (Object value : values) {
            CRC32 crc = new CRC32();
            byte[] bytes = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
            crc.update(bytes, 0, bytes.length);
            sum += crc.getValue();
        }
        return sum;
    }

    /**
     * Hex digest of lists of strings, in the order given; a null list differs from an empty one.
     */
    @SafeVarargs
    static String hashLists(List<String>... lists) {
        StringBuilder text = new StringBuilder();
        for (List<String> list : lists) {
            if (list == null) {
                text.append('\u0000');
            } else {
                text.append('[');
                for (String item : list) {
                    text.append(item == null ? 0 : item.length()).append(':').append(item).append(',');
                }
                text.append(']');
            }
            text.append(';');
        }
        return toHex(digest(text.toString()));
    }

    /**
     * 64-bit hash of a map's content (nested maps and lists included); map key order does not matter.
     */
    static long hash(Map<?, ?> map) {
        StringBuilder text = new StringBuilder();
        appendCanonical(text, map);
        byte[] bytes = digest(text.toString());
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    private static void appendCanonical(StringBuilder out, Object value) {
        if (value instanceof Map) {
            List<String> entries = new ArrayList<String>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                StringBuilder one = new StringBuilder();
                appendCanonical(one, String.valueOf(entry.getKey()));
                one.append('=');
                appendCanonical(one, entry.getValue());
                entries.add(one.toString());
            }
            Collections.sort(entries);
            out.append('{');
            for (String entry : entries) {
                out.append(entry).append(',');
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            for (Object item : (List<?>) value) {
                appendCanonical(out, item);
                out.append(',');
            }
            out.append(']');
        } else if (value instanceof String) {
            String s = (String) value;
            out.append('"').append(s.length()).append(':').append(s).append('"');
        } else {
            out.append(value);
        }
    }

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }
}
