package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugLogger {
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode("")
    };
    static boolean active;
    private static boolean sessionStarted;
    static long elapsedTime;
    static final String tag = DebugLogger.class.getSimpleName();
    private static ParseContext settings = null;
    private static Context appContext = null;
    private static StateSource dataSource = null;
    private static Timer timer = null;
    private static OutputStreamWriter writer = null;
    private static int recordIndex = 0;
    private static long sessionId = 0;
    private static Uploader uploader;

    public static void initialize(ParseContext sessionSettings, Context context, StateSource source, Uploader uploader) {
        if (Flags.debugLog) {
            settings = sessionSettings;
            appContext = context;
            dataSource = source;
            DebugLogger.uploader = uploader;
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new LoggerTimerTask(), 1000, 1000);
            }
        }

    }

    /**
     * Turn the logger on
     */
    public static void enable() {
        active = true;
    }

    /**
     * Turn the logger off
     */
    public synchronized static void disable() {
        logMessage(STRINGS[0]);
        active = false;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            } finally {
                writer = null;
            }
        }

    }

    /**
     * Reset the elapsed time
     */
    public static void resetElapsed() {
        elapsedTime = 0;
    }

    /**
     * Records the session information once per session and the current state information,
     * then flushes the uploader.
     */
    public static void logSession() {
        if (!Flags.debugLog) {
            return;
        }

        if (!active) {
            return;
        }

        Log.i(tag, STRINGS[8]);

        if (!sessionStarted) {
            SessionInfo sessionInfo = dataSource.getSessionInfo();

            if (sessionInfo != null) {
                try {
                    logEntry(STRINGS[10], sessionInfo.toJson());
                    sessionStarted = true;
                } catch (JSONException ignored) {
                }
            }
        }

        StateInfo stateInfo = dataSource.getStateInfo();

        if (stateInfo != null) {
            logEntry(STRINGS[9], stateInfo.toJson());
        }

        uploader.getQueue().flush();
    }

    /**
     * Records an entry without a stack trace.
     *
     * @param name  The name associated with this entry
     * @param value The object to record alongside the entry
     */
    public static void logPlain(String name, Object value) {
        logPlainDetails(name, value, null, null);
    }

    /**
     * Records an entry without a stack trace, with optional details.
     *
     * @param name   The name associated with this entry
     * @param value  The object to record alongside the entry
     * @param detail A detail value recorded along the main object, can be null
     * @param extras Values recorded under their index, can be null
     */
    public static void logPlainDetails(String name, Object value, Object detail, final Object[] extras) {
        String valueText;
        boolean singlePass = Logger.singlePass;

        if (!Flags.debugLog) {
            return;
        }

        if (active) {
            // Use a placeholder string for a null value
            if (value == null) {
                valueText = STRINGS[14];
            } else {
                valueText = value.toString();
            }

            // Do not allow dumping certain types of data
            boolean filtered = valueText.contains(STRINGS[15]) || valueText.contains(STRINGS[13]);

            if (!filtered) {
                try {
                    JSONObject document = new JSONObject().put(name, valueText);

                    // Add the detail value, if there is one
                    if (detail != null) {
                        document.put("", detail.toString());
                    }

                    // Extra values, keyed by their index
                    if (extras != null) {

                        for (int index = 0; index < extras.length; index++) {
                            Object extra = extras[index];

                            if (extra != null) {
                                document.put("" + index, extra.toString());
                            }

                            if (singlePass) {
                                break;
                            }

                        }

                    }

                    writeRecord("", document);
                } catch (JSONException e) {
                    // On failure, write an empty record
                    writeRecord("", new JSONObject());
                }
            }
        }

    }

    /**
     * Records an entry along with the current stack trace.
     *
     * @param name  The name associated with this entry
     * @param value The object to record alongside the entry
     */
    public static void logEntry(String name, Object value) {
        logEntryDetails(name, value, null, null);
    }

    /**
     * Records an entry along with the current stack trace, with optional details.
     *
     * @param name   The name associated with this entry
     * @param value  The object to record alongside the entry
     * @param detail A detail value recorded along the main object, can be null
     * @param extras Values recorded under their index, can be null
     */
    public static void logEntryDetails(String name, Object value, Object detail, final Object[] extras) {
        String valueText;
        boolean singlePass = Logger.singlePass;

        if (!Flags.debugLog) {
            return;
        }

        if (active) {
            // Use a placeholder string for a null value
            if (value == null) {
                valueText = STRINGS[3];
            } else {
                valueText = value.toString();
            }

            // Do not allow dumping certain types of data
            boolean filtered = valueText.contains(STRINGS[4]) || valueText.contains(STRINGS[1]);

            if (!filtered) {
                try {
                    JSONObject document = new JSONObject().put(name, valueText).put(STRINGS[2], Arrays.toString(Thread.currentThread().getStackTrace()));

                    // Add the detail value, if there is one
                    if (detail != null) {
                        document.put("", detail.toString());
                    }

                    // Extra values, keyed by their index
                    if (extras != null) {

                        for (int index = 0; index < extras.length; index++) {
                            Object extra = extras[index];

                            if (extra != null) {
                                document.put("" + index, extra.toString());
                            }

                            if (singlePass) {
                                break;
                            }

                        }

                    }

                    writeRecord("", document);
                } catch (JSONException e) {
                    // On failure, write an empty record
                    writeRecord("", new JSONObject());
                }
            }
        }

    }

    /**
     * Records a message along with the current stack trace.
     *
     * @param message The message to log
     */
    public static void logMessage(String message) {
        if (!Flags.debugLog) {
            return;
        }

        if (active) {
            try {
                writeRecord("", new JSONObject().put(STRINGS[12], message).put(STRINGS[11], Arrays.toString(Thread.currentThread().getStackTrace())));
            } catch (JSONException e) {
                writeRecord("", new JSONObject());
            }

        }

    }

    public static void logList(String name, List<LogItem> items) {
        boolean singlePass = Logger.singlePass;

        if (!Flags.debugLog) {
            return;
        }

        if (active) {
            try {
                JSONArray array = new JSONArray();

                for (LogItem item : items) {
                    array.put(item.toJson());

                    if (singlePass) {
                        break;
                    }

                }

                writeRecord("", new JSONObject().put(STRINGS[7], name).put(STRINGS[5], Arrays.toString(Thread.currentThread().getStackTrace())).put(STRINGS[6], array));
            } catch (JSONException e) {
                writeRecord("", new JSONObject());
            }

        }

    }

    /**
     * Writes the content, pretty-printed, to the log file one line at a time. Each line is
     * prefixed with the record type, the session id and a running line index.
     *
     * @param type    The record type written in front of every line
     * @param content The content to write
     */
    public synchronized static void writeRecord(String type, JSONObject content) {
        if (!Flags.debugLog) {
            return;
        }

        if (active) {
            if (appContext != null) {
                if (writer == null) {
                    try {
                        Logger.info(tag, STRINGS[21] + appContext.getFilesDir().getAbsolutePath());

                        // The writer is kept open across records
                        File file = new File(appContext.getFilesDir().getAbsolutePath(), STRINGS[24]);
                        writer = new OutputStreamWriter(new FileOutputStream(file, true), STRINGS[18]);

                        System.out.println(STRINGS[20] + writer + STRINGS[16] + file);

                        sessionId = settings.getSession().getId();

                        logMessage(STRINGS[17] + sessionId);
                    } catch (Exception e) {
                        Logger.error(tag, STRINGS[23], e);
                    }
                }

                if (writer != null) {
                    try {
                        String text = content.toString(4);
                        String[] lines = text.split(STRINGS[22]);

                        for (int index = 0; index < lines.length; index++) {
                            String line = lines[index];
                            String lineKey = "" + type + sessionId + "" + recordIndex + STRINGS[26] + line;

                            recordIndex++;

                            if (writer != null) {
                                try {
                                    writer.write(lineKey + "\n");
                                } catch (Exception ignored) {
                                }

                            }

                        }

                        try {
                            writer.flush();
                        } catch (Exception ignored) {
                        }

                    } catch (JSONException e) {
                        Logger.error(tag, STRINGS[19] + type + STRINGS[25] + content, e);
                    }

                }

                // Update the session state
                if (type.startsWith("")) {
                    sessionStarted = true;
                }

                if (!type.startsWith("")) {
                    resetElapsed();
                }

            }
        }

    }

    // Each character is XORed with a key that repeats every five characters
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length == 0) {
            return "";
        }

        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);

        return new String(chars).intern();
    }
}
