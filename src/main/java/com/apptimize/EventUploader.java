/*
 * Builds upload requests for events, messages, items, heartbeats, config fetches, batches and
 * syncs, stamps each with the session's time range, session id and a fresh auth, and hands it to a
 * RequestSender that queues it by primary or secondary type. Once the sender reports itself
 * suspended, new requests are dropped before stamping. The uploader also reads and counts stored
 * events from the database while holding a shared StoreLock, checking the upload policy state
 * first and relaxing StrictMode disk rules while it works. The constructor creates the sender
 * last, after the request pipeline is built.
 */
package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EventUploader {
    /**
     * Log tag, set to the class's simple name in the static initializer.
     */
    static final String tag;
    public static boolean debugEnabled;
    final DatabaseHolder dataStore;
    /**
     * Session id captured once at construction; setTimeRange instead reads the session id afresh
     * for each request.
     */
    final long sessionId;
    final ParseContext config;
    /**
     * Monitor held around database reads; its pending buffer is flushed before loadStoredEvents
     * reads, and its pending count is added to the row count in countStoredEvents.
     */
    final StoreLock storeLock;
    final EventScheduler scheduler;
    /**
     * Built in the constructor from two registered handlers and the upload policy; stays null if a
     * method lookup throws, because the assignment never runs.
     */
    TaggedLogger pipeline;
    final AsyncExecutor sessionInfo;
    final RequestFactory requestFactory;
    /**
     * Receives every queued request and every lifecycle call; created by createSender at the end
     * of the constructor.
     */
    private RequestSender sender;
    // Wait after a primary request (the sync interval), and the session that takes the server's answer; set by the start.
    long uploadDelayMs = DefaultRequestSender.UPLOAD_DELAY_MS;
    SessionCore session;
    /**
     * Text table filled by the static initializer; slots 0 and 1 are the names passed to register,
     * and slot 2 is the lookup-failure log message.
     */
    private static final String[] strings;

    /**
     * config must already hold a session here, because its id is read during construction.
     */
    public EventUploader(DatabaseHolder dataStore, RequestFactory factory, EventScheduler scheduler, ParseContext config, StoreLock storeLock, AsyncExecutor sessionInfo) {
        this.dataStore = dataStore;
        this.requestFactory = factory;
        this.scheduler = scheduler;
        this.config = config;
        this.storeLock = storeLock;
        this.sessionInfo = sessionInfo;
        this.sessionId = this.config.getSession().getId();
        try {
            RequestChainBuilder chain = new RequestChainBuilder(this);
            // Registers two handlers under names from the string table, then builds the pipeline
            // against the current upload policy.
            this.pipeline = chain.register(strings[1], EventUploader.class.getDeclaredMethod("", Request.class, RequestType.class)).register(strings[0], EventUploader.class.getDeclaredMethod("", String.class)).build(config.getUploadPolicy());
        } catch (NoSuchMethodException ex) {
            // A failed lookup is only logged; construction continues and the sender is still
            // created.
            Logger.error(tag, strings[2], ex);
        }

        this.sender = this.createSender();
    }

    /**
     * These public calls go straight to the sender, skipping the suspended check and the stamping
     * that prepareAndSend applies.
     */
    public void submitEvent(String eventName) {
        this.sender.submitEvent(eventName);
    }

    public void flush() {
        this.sender.flush();
    }

    public void start() {
        this.sender.start();
    }

    public void stop() {
        this.sender.stop();
    }

    public void suspend() {
        this.sender.suspend();
    }

    public void submitAll(Set<EventType> eventTypes) {
        this.sender.submitAll(eventTypes);
    }

    /**
     * Protected hook between stamping and queueing; a subclass can override it to see each fully
     * stamped request before forward enqueues it.
     */
    protected void dispatchRequest(Request<?, ?> request, RequestType requestType) {
        this.forward(request, requestType);
    }

    /**
     * Named, typed events with properties go out as PRIMARY requests, while sendMessage below uses
     * SECONDARY.
     */
    protected void sendEvent(String eventName, EventType eventType, Map<String, Object> properties) {
        KeyedMapEventBuilder<?> payload = KeyedMapEvent.createFactory();
        payload = payload.setName(eventName);
        payload = payload.setType(eventType);
        payload = payload.setProperties(properties);
        this.prepareAndSend(payload, RequestType.PRIMARY);
    }

    protected void sendMessage(String message, Map<String, Object> properties) {
        MapEventBuilder<?> payload = MapEvent.createFactory();
        payload = payload.setName(message);
        payload = payload.setProperties(properties);
        this.prepareAndSend(payload, RequestType.SECONDARY);
    }

    /**
     * The item's id is copied into the request alongside the item itself.
     */
    protected void sendItem(Item item) {
        ItemRequest request = ItemRequest.create();
        request = request.setItemId(item.getId());
        request = request.setItem(item);
        this.prepareAndSend(request, RequestType.PRIMARY);
    }

    /**
     * A heartbeat is an empty builder that carries only the session stamp and auth added by
     * prepareAndSend, and it is queued SECONDARY.
     */
    protected void sendHeartbeat() {
        SimpleEventBuilder<?> heartbeat = SimpleEvent.createFactory();
        this.prepareAndSend(heartbeat, RequestType.SECONDARY);
    }

    /**
     * The config fetch is also an empty request, but it is queued PRIMARY.
     */
    protected void sendConfigRequest() {
        NoOpEventBuilder<?> downloadConfigEvent = NoOpEvent.createFactory();
        this.prepareAndSend(downloadConfigEvent, RequestType.PRIMARY);
    }

    /**
     * The count comes from the caller rather than from eventBatch.size().
     */
    protected void sendBatch(int numEvents, Set<Long> genuineIds, List<Item> eventBatch) {
        BatchRequest batch = BatchRequest.create();
        batch = batch.setCount(numEvents);
        batch = batch.setIds(genuineIds);
        batch = batch.setItems(eventBatch);
        this.prepareAndSend(batch, RequestType.PRIMARY);
    }

    /**
     * Sync requests get a request-level auth here, and prepareAndSend later sets a second auth
     * through setAuth; both come from createAuth with the current clock.
     */
    protected void sendSync(Set<Long> genuineIds, List<Item> eventBatch) {
        SyncRequest request = SyncRequest.create();
        request = request.setIds(genuineIds);
        request = request.setItems(eventBatch);
        request = request.setRequestAuth(this.requestFactory.createAuth(Clock.now()));
        this.prepareAndSend(request, RequestType.PRIMARY);
    }

    protected void sendPayloads(List<PropertyMap> payloads) {
        ListEventBuilder<?> event = ListEvent.createFactory();
        event = event.setPayloads(payloads);
        this.prepareAndSend(event, RequestType.SECONDARY);
    }

    protected void discardPayloads(List<PropertyMap> payloads) {
    }

    /**
     * Reads stored events in one transaction while holding storeLock, flushing pending entries
     * first so the read includes them. The transaction is marked successful only if readEvents
     * returns, and end() runs either way.
     */
    protected List<JSONObject> loadStoredEvents() {
        this.config.getUploadPolicy().checkState();
        // StrictMode disk writes are allowed on this thread for the duration, and the previous
        // policy is restored in the outer finally even when the read throws.
        StrictMode.ThreadPolicy prevPolicy = StrictMode.allowThreadDiskWrites();
        List result;
        try {
            DatabaseConnection connection = this.dataStore.getConnection();
            synchronized(this.storeLock) {
                this.storeLock.flushPending();
                DatabaseTransaction txn = connection.beginTransaction();

                try {
                    result = txn.readEvents();
                    txn.setSuccessful();
                } finally {
                    txn.end();
                }

                return result;
            }
        } finally {
            StrictMode.setThreadPolicy(prevPolicy);
        }
    }

    /**
     * A disabled policy returns false without touching the database. Otherwise the result is true
     * only when countStoredEvents is non-zero; for example, 0 rows plus 2 pending gives true.
     */
    protected boolean shouldUpload() {
        return !this.config.getUploadPolicy().isEnabled()?false:this.countStoredEvents() != 0;
    }

    /**
     * Unlike loadStoredEvents, this does not flush pending entries; it adds their count to the row
     * count instead, so 5 rows and 3 pending give 8.
     */
    protected int countStoredEvents() {
        this.config.getUploadPolicy().checkState();
        int count = 0;
        StrictMode.ThreadPolicy prevPolicy = StrictMode.allowThreadDiskWrites();

        try {
            DatabaseConnection connection = this.dataStore.getConnection();
            synchronized(this.storeLock) {
                DatabaseTransaction txn = connection.beginTransaction();

                try {
                    count = txn.countEvents() + this.storeLock.getPendingCount();
                    txn.setSuccessful();
                } finally {
                    txn.end();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(prevPolicy);
        }

        return count;
    }

    protected void upload(List<JSONObject> events, HttpURLConnection connection) {
        this.sender.upload(events, connection);
    }

    private void forward(Request<?, ?> request, RequestType requestType) {
        this.sender.enqueue(request, requestType);
    }

    /**
     * Every send method funnels through here. A suspended sender drops the request unstamped;
     * otherwise the request is stamped with session times, session id and auth, then dispatched.
     */
    private void prepareAndSend(Request<?, ?> request, RequestType requestType) {
        if(this.sender.isSuspended()) {
            return;
        } else {
            this.stampRequest(request);
            this.dispatchRequest(request, requestType);
        }
    }

    /**
     * Start and end times come from the config's session at send time, not at construction.
     */
    private void stampRequest(Request<?, ?> request) {
        this.applyTimeRange(request, this.config.getSession().getStartTime(), this.config.getSession().getEndTime());
    }

    /**
     * The auth is created after the time fields are set, just before the request is dispatched.
     */
    private void applyTimeRange(Request<?, ?> request, long start, long end) {
        this.setTimeRange(request, start, end);
        this.attachAuth(request);
    }

    private void attachAuth(Request<?, ?> request) {
        request.setAuth(this.requestFactory.createAuth(Clock.now()));
    }

    private void setTimeRange(Request<?, ?> request, long start, long end) {
        request.setStartTime(start);
        request.setEndTime(end);
        request.setSessionId(this.config.getSession().getId());
    }

    /**
     * Called as the constructor's last step, so the DefaultRequestSender receives an uploader
     * whose other fields are already assigned.
     */
    private RequestSender createSender() {
        return new DefaultRequestSender(this);
    }

    static {
        // Debug logging starts off; the string table and tag are set here, before any instance
        // exists.
        debugEnabled = false;
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", ""};
        // Each character is XORed with a key picked by its position modulo 5, so positions 0, 5
        // and 10 share the first key, positions 1, 6 and 11 share the second, and so on.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // The do-while below runs at least once, so an empty entry must be handled first or
            // chars[0] would throw.
            if (chars.length == 0) { decoded[index] = ""; continue; }
            int position = 0;
            do {
                int key;
                switch(position % 5) {
                    case 0:
                        key = 27;
                        break;
                    case 1:
                        key = 3;
                        break;
                    case 2:
                        key = 50;
                        break;
                    case 3:
                        key = 92;
                        break;
                    default:
                        key = 6;
                }

                chars[position] = (char)(chars[position] ^ key);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }

        strings = decoded;
        tag = EventUploader.class.getSimpleName();
    }
}
