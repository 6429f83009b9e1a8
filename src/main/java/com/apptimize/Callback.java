/*
 * Reports an operation's outcome as either a failure exception or a result event.
 */
package com.apptimize;

public interface Callback {
    void onFailure(Exception exception);

    void onResult(ResultEvent event);
}
