/*
 * Records nested per-thread trace events and free-form log lines into two text files in the app's
 * files directory, timing events in microseconds since construction. Each trace call pushes a
 * frame onto the calling thread's ThreadTrace and endTrace pops it, so calls must pair up on the
 * same thread. The first maxDepth levels are buffered and written with their duration on pop;
 * deeper ones are written at once. Writes to a file lock on its writer, and a flush is posted to
 * the main looper five seconds after a write.
 */
package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceWriter {
    final static String TAG = TraceWriter.class.getSimpleName();
    /**
     * Set alongside instance by getInstance; the static log helpers read it, so they do nothing
     * until an instance exists.
     */
    public static TraceWriter current = null;
    public static int sequence = 0;

    /**
     * Frames at this depth or deeper are not buffered: they are written on push with no measured
     * duration.
     */
    static int maxDepth = 4;
    static int maxBuffered = 50;

    /**
     * Base for every written timestamp, computed as (time - startNanos) / 1000; an event 2,500,000
     * ns after construction is written as 2500.
     */
    private long startNanos = System.nanoTime();

    private static TraceWriter instance = null;
    private ThreadStateMap threadStates = new ThreadStateMap(this);
    /**
     * Caches Method.toString per method so repeated traces of the same method reuse one string.
     */
    private Map<Method, String> methodNames = new HashMap<Method, String>();
    private Map<Method, Long> methodFlags = new HashMap<Method, Long>();
    OutputStreamWriter traceOut = null;
    OutputStreamWriter verboseOut = null;
    /**
     * Prevents posting a second FlushTask; while it stays true, scheduleFlush posts nothing.
     */
    boolean flushScheduled = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static, so once recordError sets it, every instance stops tracing for the rest of the
     * process.
     */
    private static boolean disabled = false;
    private static final String ignoredPrefix;
    private static final String ignoredSuffix;
    private static final String ignoredNameA;
    private static final String ignoredNameB;
    private static final String enterLabel;
    private static final String objectLabel;
    private static final String createLabel;
    private static final String exitLabel;
    private static final String requestLabel;
    private static final ConcurrentHashMap<Class<?>, String> classLabels;
    private static final String[] stringTable;

    static {
        stringTable = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };

        ignoredPrefix = Constants.IGNORED_METHOD_NAME;
        ignoredSuffix = decode("");
        ignoredNameA = decode("");
        ignoredNameB = decode("");
        enterLabel = decode("");
        objectLabel = decode("");
        createLabel = decode("");
        exitLabel = decode("");
        requestLabel = decode("");
        // Left null when tracing is compiled out, which makes describeClass return an empty string
        // without walking the stack.
        classLabels = BuildConfig.TRACE_ENABLED ? new ConcurrentHashMap<Class<?>, String>() : null;
    }

    // Strings are stored XOR-masked with a rolling five-value key.
    private static String decode(String masked) {
        char[] charArray = masked.toCharArray();
        for (int charIndex = 0; charIndex < charArray.length; charIndex++) {
            charArray[charIndex] = (char) (charArray[charIndex] ^ (charIndex % 5 == 0 ? 114 : charIndex % 5 == 1 ? 115 : charIndex % 5 == 2 ? 88 : charIndex % 5 == 3 ? 126: 24));
        }
        return new String(charArray).intern();
    }

    /**
     * Lazily creates the single instance and publishes it to current; the context is only used by
     * the first call.
     */
    public static TraceWriter getInstance(Context context) {
        if(null == instance) {
            instance = new TraceWriter(context, BuildConfig.TRACE_ENABLED);
            current = instance;
        }
        return instance;
    }

    private TraceWriter(Context context, boolean withTrace) {
        try {
            if(withTrace) {
                Logger.debug(TAG, stringTable[14] + context.getFilesDir().getAbsolutePath());
                File file = new File(context.getFilesDir().getAbsolutePath(), stringTable[15]);
                // Deleting first and then opening in append mode means each run starts with an
                // empty file.
                file.delete();
                traceOut = new OutputStreamWriter(new FileOutputStream(file, true), stringTable[17]);
                System.out.println(stringTable[12] + traceOut + stringTable[20] + file);
            }

            Logger.verbose(TAG, stringTable[13] + context.getFilesDir().getAbsolutePath()+stringTable[16]);
            File file = new File(context.getFilesDir().getAbsolutePath(), stringTable[22]);
            file.delete();
            verboseOut = new OutputStreamWriter(new FileOutputStream(file, true), stringTable[18]);
            System.out.println(stringTable[21] + verboseOut+stringTable[11] + file);

        } catch (Exception e) {
            // On failure, writers not yet opened stay null, and writeLog and writeEntry then skip
            // output to them.
            Logger.warn(TAG, stringTable[19], e);
        }
    }

    /**
     * Skips methods rejected by isTraceable; any failure goes to recordError, which turns tracing
     * off rather than propagating into the traced code.
     */
    public void traceMethod(Method m, int __)
    {
        try {
            if (!BuildConfig.TRACE_ENABLED || disabled || m == null || !isTraceable(m))
                return;
            pushEvent(TraceEvent.METHOD, describeMethod(m));

        } catch (Exception e) {
            recordError(e);
        }
    }

    public void traceNotify(Object r)
    {
        try {
            if (!BuildConfig.TRACE_ENABLED || disabled)
                return;
            pushEvent(TraceEvent.NOTIFY, describeObject(r));
        } catch (Exception e) {
            recordError(e);
        }
    }

    public void traceDispatch(Object r)
    {
        try {
            if (!BuildConfig.TRACE_ENABLED || disabled)
                return;
            pushEvent(TraceEvent.DISPATCH, describeObject(r));
        } catch (Exception e) {
            recordError(e);
        }
    }

    public void traceBind(Object r)
    {
        try {
            if (!BuildConfig.TRACE_ENABLED || disabled)
                return;
            pushEvent(TraceEvent.BIND, describeObject(r));
        } catch (Exception e) {
            recordError(e);
        }
    }

    public void traceRequest(ActivityCallback r)
    {
        try {
            if (!BuildConfig.TRACE_ENABLED || disabled)
                return;
            pushEvent(TraceEvent.REQUEST, describeObject(r));
        } catch (Exception e) {
            recordError(e);
        }
    }
    
    public static void logVerbose(String s) {
        // Read once into a local so the null check and the call see the same value even if current
        // changes meanwhile.
        TraceWriter instance = current;
        if (null != instance)
            instance.writeLog(s, true);
    }
    
    public static void logInfo(String s) {
        TraceWriter instance = current;
        if (null != instance)
            instance.writeLog(s, false);
    }

    /**
     * Writes one line prefixed with the thread's name, id, current depth and elapsed microseconds
     * to the verbose or trace writer; verbose lines are also echoed to the warn log.
     */
    private void writeLog(String s, boolean verbose) {
        try {
            OutputStreamWriter out = null;
            if(verbose) {
                out = verboseOut;
            } else {
                out = traceOut;
            }
            if (out == null)
                return;
            ThreadTrace state = currentThreadState();
            // Locking on the writer keeps lines from concurrent threads from interleaving and
            // matches the lock writeEntry and recordError take on traceOut.
            synchronized (out) {
                try {
                    long now = System.nanoTime();
                    String message = state.threadName + "" + state.threadId + "" + state.depth +
                            " " + (now - startNanos) / 1000 + stringTable[7] + s;
                    if(verbose) {
                        out.write(message + "\n");
                        Logger.warn(TAG, stringTable[6] + message);
                    } else {
                        out.write(message + "\n");
                    }
                    scheduleFlush();
                } catch (Exception e) {
                    Logger.error(TAG, stringTable[5], e);
                }
            }

        } catch (Exception e) {
            throw e;
        }
    }

    private void pushEvent(TraceEvent r, String key)
    {
        try {
            ThreadTrace state = currentThreadState();
            // While a thread is suppressed, nested events only raise the counter so that each
            // matching endTrace lowers it again instead of popping a frame.
            if (state.suppressed > 0) {
                state.suppressed = state.suppressed + 1;
                return;
            }
            pushFrame(state, r, key, System.nanoTime());
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Pops the calling thread's top frame; an endTrace at depth 0 is ignored, so unmatched calls
     * cannot drive depth negative.
     */
    public void endTrace()
    {
        try {
            if (!BuildConfig.TRACE_ENABLED || disabled)
                return;
            ThreadTrace state = currentThreadState();
            if (state.suppressed > 0) {
                state.suppressed = state.suppressed - 1;
                return;
            }
            if (state.depth <= 0)
                return;
            int pos = --state.depth;
            // Levels at or above maxDepth were already written by pushFrame, so popping them
            // writes nothing.
            if (pos >= maxDepth)
                return;
            // A frame pushed at 1,000,000 ns and popped at 4,000,000 ns is written with duration
            // 3000 microseconds.
            writeEntry(state.threadName, state.threadId, state.frames[pos].response, state.frames[pos].key, pos, state.frames[pos].timestamp, System.nanoTime() - state.frames[pos].timestamp);
        } catch (Exception e) {
            recordError(e);
        }
    }
    
    private void pushFrame(ThreadTrace state, TraceEvent e, String key, long timestamp) {
        if (state.depth < maxDepth) {
            // Frame objects are created once per slot and reused on later pushes to the same
            // depth.
            if (state.frames[state.depth] == null)
                state.frames[state.depth] = new PendingRequest(this);
            state.frames[state.depth].response = e;
            state.frames[state.depth].key = key;
            state.frames[state.depth].timestamp = timestamp;
        } else {
            // The -1 duration is written as 0, since -1 / 1000 truncates to zero in integer
            // division.
            writeEntry(state.threadName, state.threadId, e, key, state.depth, System.nanoTime(), -1);
        }
        // Depth grows even past maxDepth so that pops stay paired with pushes.
        state.depth++;
    }

    /**
     * Looks up or creates the calling thread's state under the map lock; the thread name is
     * captured at creation, so a later rename does not show in output.
     */
    private ThreadTrace currentThreadState() {
        Long id = Thread.currentThread().getId();
        ThreadTrace state = null;

        synchronized (threadStates) {
            state = threadStates.get(id);
            if (state == null) {
                 state = new ThreadTrace(this, id, Thread.currentThread().getName());
                threadStates.put(id, state);
            }
            return state;
        }
    }

    private String describeMethod(Method m) {
        String key = null;
        synchronized (methodNames) {
            key = methodNames.get(m);
            if (key == null) {
                key = m.toString();
                methodNames.put(m, key);
            }
            return key;
        }
    }

    /**
     * Uses the object's own tag, name or description, otherwise the toString of a public method
     * found by reflection; any exception, including a null value failing at getClass, leaves the
     * default label.
     */
    private String describeObject(Object value)
    {
        String result = stringTable[3];

        try {
            if (value instanceof BaseRunnable) {
                result = ((BaseRunnable)value).getTag();
            } else if (value instanceof NamedValue) {
                result = ((NamedValue)value).getName();
            } else if (value instanceof ActivityCallback) {
                result = ((ActivityCallback)value).getDescription();
            } else {
                Method m = value.getClass().getMethod(stringTable[4]);
                result = m.toString();
            }
        } catch (Exception e) {}

        return result;
    }

    /**
     * Computes the flag once per method by comparing its name with the four ignored names;
     * Objects.equals tolerates any of them being null.
     */
    private boolean isTraceable(Method m) {
        Long flag = null;
        synchronized (methodFlags) {
            flag = methodFlags.get(m);
            if (flag == null) {
                String name = m.getName();
                flag = (!java.util.Objects.equals(ignoredPrefix, name) &&
                        !java.util.Objects.equals(ignoredSuffix, name) &&
                        !java.util.Objects.equals(ignoredNameA, name) &&
                        !java.util.Objects.equals(ignoredNameB, name)) ? 1L : 0L;
                methodFlags.put(m, flag);
            }
            return flag == 1L;
        }
    }

    /**
     * Writes thread name and id, depth, start time and duration in microseconds, the event's label
     * and its key; nothing is written when traceOut is null, either because it failed to open or
     * because tracing was compiled out.
     */
    private void writeEntry(String threadName, long threadId, TraceEvent e, String key,
        int position, long timestamp, long duration)
    {
        if (traceOut == null)
            return;
        synchronized (traceOut) {
            try {
                String op = e == TraceEvent.METHOD ? enterLabel :
                        e == TraceEvent.NOTIFY ? objectLabel :
                        e == TraceEvent.DISPATCH ? createLabel :
                        e == TraceEvent.BIND ? exitLabel :
                        e == TraceEvent.REQUEST ? requestLabel :
                        stringTable[25];
                traceOut.write(threadName + "" + threadId + "" + position + " " +
                    (timestamp - startNanos) / 1000 +
                    stringTable[23] + duration / 1000 + stringTable[24] +
                    op + " " + key + "\n");
                scheduleFlush();
            } catch (Exception ex) {
                Logger.error(TAG, stringTable[26], ex);
            }
        }
    }

    /**
     * Posts a FlushTask to the main looper with a 5000 ms delay, but only when the flag shows none
     * is pending.
     */
    private void scheduleFlush()
    {
        if (!flushScheduled) {
            mainHandler.postDelayed(
                new FlushTask(this), 5000);
            flushScheduled = true;
        }
    }

    /**
     * Sets the flag before writing, so tracing stops even if reporting the error fails.
     */
    private void recordError(Exception e) {
        disabled = true;
        try {
            if (traceOut != null) {
                synchronized (traceOut) {
                    try {
                        traceOut.write(stringTable[2] + e.getMessage() + " " + Logger.getStackTraceString(e) + "\n");
                        traceOut.flush();
                    } catch (Exception e2) {
                        Logger.error(TAG, stringTable[1], e2);
                    }
                }
            }
            Logger.error(TAG, stringTable[0], e);
        } catch (Exception ignored) {}
    }

    /**
     * Builds a label for the object's class from the call stack and caches it per class; with
     * tracing compiled out it returns an empty string.
     */
    public static String describeClass(Object value) {
        try {
            String result;
            if (classLabels == null)
                return "";
            result = classLabels.get(value.getClass());
            if (result == null) {
                result = stringTable[10];
                try {
                    StackTraceElement[] traces = Thread.currentThread().getStackTrace();

                    // Finds the first frame whose file name matches the table entry; the frame two
                    // below it is taken as the caller and supplies the file and line.
                    for (int i = 0; i < traces.length; i++) {
                        if (traces[i].getFileName().equals(stringTable[8])) {
                            if (i + 2 < traces.length) {
                                result = traces[i + 2].getFileName() + "" + traces[i + 2].getLineNumber();
                                String callerFile = traces[i + 2].getFileName();
                                // Searches deeper frames in the caller's file for the first class
                                // isGeneratedName doesn't flag and prefixes its short name and
                                // method; with i = 3 in a 10-frame stack the caller is frame 5 and
                                // j runs from 6 to 9.
                                for (int j = i + 3; j < traces.length; j++) {
                                    if (java.util.Objects.equals(callerFile, traces[j].getFileName())) {
                                        String cls = traces[j].getClassName();
                                        if (cls != null && !isGeneratedName(cls)) {
                                            int pi = cls.lastIndexOf("");
                                            if (pi != -1) {
                                                cls = cls.substring(pi + 1);
                                            }
                                            result = "" + cls + "" + traces[j].getMethodName() + "" + result;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }

                    // Cached even when no matching frame was found, so that case scans the stack
                    // only once per class.
                    classLabels.put(value.getClass(), result);
                    return result;
                } catch (Exception e) {
                    // A failed scan, such as a frame with no file name, returns this fallback
                    // uncached, so the next call scans again.
                    result = stringTable[9];
                }
            }
            return result;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reports true as soon as the character right after a position found by indexOf is a digit,
     * and false when no position remains or it is the last character.
     */
    private static boolean isGeneratedName(String text) {
        for (int i = 0; i < text.length();) {
            int pos = text.indexOf("", i);
            if (pos < 0 || pos == text.length() - 1)
                return false;
            if (text.charAt(pos + 1) >= '0' && text.charAt(pos + 1) <= '9')
                return true;
            i = pos + 1;
        }
        return false;
    }
}
