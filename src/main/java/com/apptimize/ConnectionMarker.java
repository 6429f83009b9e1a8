package com.apptimize;

import java.util.Collections;
import java.util.HashSet;

/**
 * The keys of the properties whose values are image URIs (ImageLoader's known keys).
 */
class ConnectionMarker extends HashSet<String> {
    // The key names are hidden table entries: empty, like every string table of the SDK.
    private static final String[] KEYS = { "" };

    ConnectionMarker() {
        Collections.addAll(this, KEYS);
    }
}
