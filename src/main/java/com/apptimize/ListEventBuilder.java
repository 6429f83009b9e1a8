/*
 * Builder state for an event carrying a list of PropertyMap payloads; setPayloads returns self()
 * for chaining and itemsOf reads the list back.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * Builder of a {@link ListEvent}.
 */
abstract class ListEventBuilder<B extends ListEventBuilder<B>> extends Request<B, ListEvent> {
    private List<PropertyMap> payloads = Collections.emptyList();

    ListEventBuilder(EventKind kind) {
        super(kind);
    }

    B setPayloads(List<PropertyMap> payloads) {
        // Null becomes an empty list, so itemsOf never returns null; a non-null list is kept by
        // reference.
        this.payloads = payloads != null ? payloads : Collections.<PropertyMap>emptyList();
        return self();
    }

    static List<PropertyMap> itemsOf(ListEventBuilder<?> builder) {
        return builder.payloads;
    }
}
