package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the image URIs that an ImageLoader finds in a config, in order and without repeats.
 */
class UriCollector {
    final ImageLoader imageLoader;
    private final Set<URI> uris = new LinkedHashSet<URI>();

    UriCollector(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    synchronized void clear() {
        uris.clear();
    }

    synchronized void add(URI uri) {
        uris.add(uri);
    }

    synchronized List<URI> getUris() {
        return new ArrayList<URI>(uris);
    }
}
