package com.apptimize;

import java.util.Collections;
import java.util.HashSet;

/**
 * The keys of the properties whose values are image URIs (ImageLoader's known keys).
 */
class ImageUriKeys extends HashSet<String> {
    // The key names are hidden table entries: empty, like every string table of the SDK.
    private static final String[] KEYS = { "" };

    ImageUriKeys() {
        Collections.addAll(this, KEYS);
    }
}
