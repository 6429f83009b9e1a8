package com.apptimize;

import java.util.List;

public class EventBuffer implements Callback {
    private static final String TAG = EventBuffer.class.getSimpleName();

    private List<ResultEvent> pending;
    private FailureListener delegate;

    @Override
    public void onFailure(final ViewEventHandler exception) {
        if (delegate != null) {
            delegate.onFailure(exception);
        }
    }

    @Override
    public void onResult(final ResultEvent result) {
        pending.add(result);
    }
}
