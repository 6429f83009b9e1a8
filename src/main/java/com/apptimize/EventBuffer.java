/*
 * Passes failures to an optional delegate and keeps every result in an in-memory list, in arrival
 * order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class EventBuffer implements Callback {
    private static final String TAG = EventBuffer.class.getSimpleName();

    private final List<ResultEvent> pending = new ArrayList<ResultEvent>();
    private final FailureListener delegate;

    EventBuffer(FailureListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onFailure(final Exception exception) {
        // With a null delegate, failures are dropped without any log.
        if (delegate != null) {
            delegate.onFailure(exception);
        }
    }

    @Override
    public void onResult(final ResultEvent result) {
        pending.add(result);
    }
}
