package com.apptimize;

/**
 * A result handed to a {@link Callback}.
 */
class ResultEvent {
}
