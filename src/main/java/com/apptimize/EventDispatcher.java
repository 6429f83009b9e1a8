/*
 * Links a device session to a remote message channel and routes traffic in both directions. A
 * MessageConnection is opened or closed according to the stopped, disabled and started flags.
 * Incoming JSON commands are matched by their type string and handed to the session, the variable
 * store or a CommandListener. Outgoing JSON messages carry events, identity, timestamps, flag
 * records, experiment keys and variables. Identity and timestamp messages wait in a bounded queue
 * until a pairing command sets paired and drains it. The connection callback, session listener and
 * lifecycle callback all receive this instance, so they act on its synchronized state.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDispatcher {
    private static final String tag = EventDispatcher.class.getSimpleName();
    final String appKey;
    final String deviceId;
    final MessageConnection transport;
    final String appVersion;
    private final SessionCore session;
    private final VariableStore variables;
    ParseContext config;
    /**
     * Holds messages enqueued while unpaired, up to the capacity of 10 given to BoundedQueue;
     * drainQueue empties it when the pairing command arrives.
     */
    private final BoundedQueue<JSONObject> queue = new BoundedQueue<>(10);
    CommandListener listener;
    /**
     * Set to true only by the pairing branch of handleCommand, and read and written only through
     * the synchronized accessors.
     */
    private boolean paired = false;
    /**
     * Starts as true, so start and resume do nothing until setStarted(false) is called; the
     * transport opens only when started, stopped and disabled are all false.
     */
    private boolean started = true;
    private boolean disabled;
    /**
     * Only stop changes this, and nothing sets it back, so after stop the transport is never
     * reopened through start or resume.
     */
    private boolean stopped = false;
    // Non-zero makes the handled branches fall through to the following steps instead of returning.
    public static int flowFlag;
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Built once when the class loads; every lookup below uses an index from 0 to 68, within
        // the 69 entries of the encoded array.
        strings = new String[encoded.length];
        for(int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // XORs every character with a repeating five-value key.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int length = chars.length;
        int position = 0;
        while(position < length) {
            int key;
            switch(position % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        }
        return new String(chars).intern();
    }

    public EventDispatcher(String appKey, String appVersion, String deviceId, String endpoint, ConnectionSettings connectionSettings, SessionCore session, VariableStore variables, ParseContext config, boolean disabled) {
        // The static flag is read once into a local, so the rest of the constructor sees one value
        // even if the static changes.
        int mode = flowFlag;
        this.appKey = appKey;
        this.appVersion = appVersion;
        this.deviceId = deviceId;
        // The transport is only created here; it is opened later, through start or resume.
        this.transport = new MessageConnection(endpoint, connectionSettings, new ConnectionCallback(this, null), config);
        this.session = session;
        this.variables = variables;
        this.config = config;
        this.disabled = disabled;
        session.addListener(new SessionListener(this, null));
        if(mode != 0) {
            FlowCounter.count++;
        }
    }

    /**
     * With the default flags (started is true) this does nothing; a caller must first clear
     * started with setStarted(false).
     */
    public synchronized void start() {
        if(!this.stopped && !this.disabled && !this.started) {
            this.transport.open();
        }
    }

    synchronized void setPaired(boolean paired) {
        this.paired = paired;
    }

    synchronized boolean isPaired() {
        return this.paired;
    }

    public void attach(LifecycleSource source) {
        source.addListener(new LifecycleCallback(this, null));
    }

    public void setListener(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * Passing true closes the transport, and passing false calls resume, which opens it only if
     * the dispatcher is neither stopped nor disabled.
     */
    synchronized void setStarted(boolean started) {
        this.started = started;
        if(started) {
            this.disconnect();
            if(flowFlag == 0) {
                return;
            }
        }
        this.resume();
    }

    public synchronized void setDisabled(boolean disabled) {
        // Returning early on an unchanged value avoids a redundant close or open.
        if(this.disabled == disabled) {
            return;
        }
        this.disabled = disabled;
        if(disabled) {
            this.disconnect();
            if(flowFlag == 0) {
                return;
            }
        }
        this.resume();
    }

    public synchronized void stop() {
        this.stopped = true;
        this.disconnect();
    }

    private void disconnect() {
        this.transport.close();
    }

    /**
     * Callers already hold the monitor, and Java locks are reentrant, so calling this from
     * setStarted or setDisabled cannot deadlock.
     */
    private synchronized void resume() {
        if(!this.stopped && !this.disabled && !this.started) {
            this.transport.open();
        }
    }

    public void handleCommand(JSONObject command, ParseContext clientConfig) {
        // The type is tested against table entries one after another; with the flag at zero the
        // first match returns, and a type that matches nothing reaches the final log-and-reset at
        // the end.
        int mode = flowFlag;
        String type = command.optString(strings[38]);
        if(type == null) {
            Logger.warn(tag, strings[64]);
            this.transport.reset();
            if(mode == 0) {
                return;
            }
        }
        // This branch refreshes the session first, then returns without notifying anyone when no
        // listener is set, whatever the mode.
        if(type.equals(strings[44])) {
            this.session.refresh();
            if(this.listener == null) {
                return;
            }
            this.listener.refresh();
            if(mode == 0) {
                return;
            }
        }
        if(type.equals(strings[35])) {
            this.logMessage(command);
            if(mode == 0) {
                return;
            }
        }
        if(type.equals(strings[39])) {
            this.rejectCommand(command);
            if(mode == 0) {
                return;
            }
        }
        if(type.equals(strings[37])) {
            this.refreshConfig();
            if(mode == 0) {
                return;
            }
        }
        // This command type is ignored: the branch returns unconditionally.
        if(type.equals(strings[55])) {
            return;
        }
        if(type.equals(strings[62])) {
            this.variables.reload();
            if(mode == 0) {
                return;
            }
        }
        if(type.equals(strings[61])) {
            if(this.listener == null) {
                Logger.notice(tag, strings[49]);
                if(mode == 0) {
                    return;
                }
            }
            this.listener.handleOverride(command);
            if(mode == 0) {
                return;
            }
        }
        if(type.equals(strings[57])) {
            if(this.listener == null) {
                Logger.notice(tag, strings[68]);
                if(mode == 0) {
                    return;
                }
            }
            this.listener.handleOverrideRemoval(command);
            if(mode == 0) {
                return;
            }
        }
        if(type.equals(strings[66])) {
            if(this.listener == null) {
                Logger.notice(tag, strings[52]);
                if(mode == 0) {
                    return;
                }
            }
            this.listener.handleVariableOverride(command);
            if(mode == 0) {
                return;
            }
        }
        if(type.equals(strings[65])) {
            if(this.listener == null) {
                Logger.notice(tag, strings[50]);
                if(mode == 0) {
                    return;
                }
            }
            this.listener.handleStatusChange(command);
            if(mode == 0) {
                return;
            }
        }
        if(type.equals(strings[42])) {
            if(this.listener == null) {
                Logger.notice(tag, strings[60]);
                if(mode == 0) {
                    return;
                }
            }
            this.listener.handleUpdate(command);
            this.listener.refresh();
            if(mode == 0) {
                return;
            }
        }
        // Paired is set before draining, so later enqueue calls send directly rather than adding
        // to the queue being emptied.
        if(type.equals(strings[46])) {
            this.setPaired(true);
            DevicePairing.onPaired();
            this.drainQueue();
            if(mode == 0) {
                return;
            }
        }
        if(type.equals(strings[41])) {
            if(this.listener == null) {
                Logger.notice(tag, strings[40]);
                if(mode == 0) {
                    return;
                }
            }
            this.listener.handleRequest(command);
            if(mode == 0) {
                return;
            }
        }
        // The nested object is parsed against the client config, applied to the session, and its
        // flags are sent as records with the session settings. Success and ConfigException both
        // return unconditionally; only a JSONException honours the mode flag.
        if(type.equals(strings[54])) {
            try {
                ExperimentSpec experiment = ExperimentSpec.fromJson(command.getJSONObject(strings[58]), clientConfig);
                this.session.applyExperiment(experiment);
                this.sendRecords(experiment.collectFlags(), this.session.getSessionSettings());
                return;
            } catch (ConfigException exception) {
                Logger.error(tag, strings[56], exception);
                return;
            } catch (JSONException exception) {
                Logger.error(tag, strings[53], exception);
                if(mode == 0) {
                    return;
                }
            }
        }
        if(type.equals(strings[47])) {
            this.sendExperimentKeys();
            if(mode == 0) {
                return;
            }
        }
        if(type.equals(strings[48])) {
            // When the integer field equals 8, the dispatcher is stopped permanently. The log line
            // appends the server URL only when it differs from table entry 59.
            if(command.optInt(strings[51]) == 8) {
                this.stop();
                String suffix = "";
                if(!strings[59].equals(this.transport.getServerUrl())) {
                    suffix = strings[36] + this.transport.getServerUrl();
                }
                Logger.info(tag, strings[43] + suffix + strings[67]);
                if(mode == 0) {
                    return;
                }
            }
            Logger.debug(tag, strings[45] + command);
            this.transport.reset();
            if(mode == 0) {
                return;
            }
        }
        // Reached by any unmatched type: the command is logged and the transport is reset.
        Logger.debug(tag, strings[63] + command);
        this.transport.reset();
    }

    /**
     * Reports only the connection state; a connected but unpaired dispatcher still returns true.
     */
    public boolean isReady() {
        return this.transport.isConnected();
    }

    /**
     * The payload is nested under one key beside a fixed type entry. JSON failures are logged and
     * not rethrown, so callers never learn that a send was skipped.
     */
    public void sendMessage(JSONObject payload) {
        JSONObject wrapper = new JSONObject();

        try {
            wrapper.put(strings[33], strings[31]);
            wrapper.put(strings[34], payload);
            this.transport.send(wrapper);
        } catch (JSONException exception) {
            Logger.exception(tag, strings[32], exception);
        }

    }

    /**
     * Paired messages go out at once through sendMessage; unpaired ones are queued. sendEvent and
     * sendRecords call sendMessage directly and so send even while unpaired.
     */
    public void enqueue(JSONObject message) {
        if(this.isPaired()) {
            this.sendMessage(message);
            if(flowFlag == 0) {
                return;
            }
        }
        this.queue.add(message);
    }

    private void drainQueue() {
        int mode = flowFlag;
        // Each drained message is wrapped again by sendMessage, like a direct send.
        for(JSONObject message : this.queue.drain()) {
            this.sendMessage(message);
            if(mode != 0) {
                break;
            }
        }
    }

    public void logMessage(JSONObject command) {
        try {
            // getString throws when the key is missing, and that case ends up in the exception log
            // below rather than in the caller.
            String text = command.getString(strings[24]);
            Logger.log(tag, strings[25] + text);
        } catch (JSONException exception) {
            Logger.exception(tag, strings[23], exception);
        }

    }

    private void rejectCommand(JSONObject command) {
        // Always throws, and handleCommand does not catch it, so the exception reaches whoever
        // dispatched the command.
        throw new UnsupportedOperationException(strings[26]);
    }

    private void refreshConfig() {
        this.session.refresh();
    }

    public void sendEvent(String name, EventType eventType, Map<String, Object> properties) {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[9], strings[4]);
            message.put(strings[8], name);
            message.put(strings[7], eventType.getKey());
            // The properties map becomes a JSONObject, and the event type is stored by its key
            // rather than by the enum itself.
            message.put(strings[5], new JSONObject(properties));
            this.sendMessage(message);
        } catch (JSONException exception) {
            Logger.warn(tag, strings[6]);
        }

    }

    public void sendIdentity(String identity) {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[15], strings[16]);
            message.put(strings[17], identity);
            // Routed through enqueue, so the identity waits in the queue until pairing.
            this.enqueue(message);
        } catch (JSONException exception) {
            Logger.warn(tag, strings[14]);
        }

    }

    public void sendTimestamp(long timestamp) {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[20], strings[19]);
            message.put(strings[18], timestamp);
            this.enqueue(message);
            // The debug line is written right after enqueue, whether the message was sent or only
            // queued.
            DebugLogger.logMessage(strings[21]);
        } catch (JSONException exception) {
            Logger.warn(tag, strings[22]);
        }

    }

    public void sendRecords(List<Flag> flags, SessionSettings settings) {
        int mode = flowFlag;
        try {
            JSONObject message = new JSONObject();
            message.put(strings[13], strings[11]);
            JSONArray records = new JSONArray();
            for(Flag flag : flags) {
                Long id = flag.getId();
                // With the flag at zero, flags without an id are skipped: flags with ids 5, null
                // and 9 yield two records. An empty list still sends a message with an empty
                // array.
                if(id == null && mode == 0) {
                    continue;
                }
                records.put(new FlagJson(this, id, flag, settings));
                if(mode != 0) {
                    break;
                }
            }
            message.put(strings[12], records);
            this.sendMessage(message);
        } catch (JSONException exception) {
            Logger.warn(tag, strings[10]);
        }

    }

    public void sendExperimentKeys() {
        int mode = flowFlag;
        try {
            JSONObject message = new JSONObject();
            message.put(strings[28], strings[29]);
            JSONArray keys = new JSONArray();
            // Keys come from the session's experiment map under the all filter. The message is
            // passed straight to the transport without the sendMessage wrapper.
            for(String key : this.session.getExperiments(ExperimentFilter.all()).keySet()) {
                keys.put(key);
                if(mode != 0) {
                    break;
                }
            }
            message.put(strings[30], keys);
            this.transport.send(message);
        } catch (JSONException exception) {
            Logger.warn(tag, strings[27]);
        }

    }

    public void sendVariables() {
        int mode = flowFlag;
        try {
            JSONObject message = new JSONObject();
            message.put(strings[2], strings[0]);
            JSONArray entries = new JSONArray();
            // Each registry value is a list of variables, read through a raw iterator and cast.
            // Each variable becomes one VariableJson entry holding its name and current value.
            Iterator iterator = VariableRegistry.getAll().values().iterator();

            while(iterator.hasNext()) {
                for(ApptimizeVar variable : (List<ApptimizeVar>) iterator.next()) {
                    String name = VariableAccessor.getName(variable);
                    Object value = VariableAccessor.getValue(variable);
                    entries.put(new VariableJson(this, variable, name, value));
                    if(mode != 0) {
                        break;
                    }
                }
                if(mode != 0) {
                    break;
                }
            }

            message.put(strings[1], entries);
            // Sent raw to the transport, like the experiment keys, without the wrapper.
            this.transport.send(message);
        } catch (JSONException exception) {
            Logger.warn(tag, strings[3]);
        }

    }

    // The session's own values that targeting rules may look up by name.
    static final class SessionValues implements ValueProvider {
        /**
         * Keys are fixed to the three names set in the constructor; any other name is simply
         * absent.
         */
        private final Map<String, Object> values = new HashMap<String, Object>();

        SessionValues(String userId, String customerUserId, String appVersion) {
            values.put("userId", userId);
            values.put("customerUserId", customerUserId);
            values.put("appVersion", appVersion);
        }

        @Override
        public boolean hasValue(String name) {
            // Returns false both for unknown names and for names stored as null, so a null
            // customerUserId makes hasValue false while getValue returns null.
            return values.get(name) != null;
        }

        @Override
        public Object getValue(String name) {
            return values.get(name);
        }
    }

}
