package com.apptimize;

/**
 * A class for tagging logs with the source that experienced the error.
 */
public class TaggedLogger {

    /**
     * The source whose errors are logged.
     */
    private ErrorSource source;

    /**
     * The logger that actually produces the log output.
     */
    private Registry logger;

    /**
     * Constructor for this class.
     *
     * @param source The source of the logged errors.
     * @param logger The logger that produces the output.
     */
    TaggedLogger(ErrorSource source, Registry logger) {
        this.source = source;
        this.logger = logger;
    }

    /**
     * Logs a message.
     *
     * @param message The message to log.
     * @param args    The formatted args for the message.
     */
    public void log(String message, Object... args) {
        logger.report(KEY, source.getId(), message, args);
    }

    private static final String KEY = "";
    static final String TAG = TaggedLogger.class.getSimpleName();
}
