package com.apptimize;

public interface Callback {
    void onFailure(ViewEventHandler handler);

    void onResult(ResultEvent event);
}
