/*
 * Resolves image URIs from rule sets, loads them into a drawable cache and signals callers once a
 * batch is done. resolveUris runs the merged rule items through per-key handlers that feed one
 * shared URI collector. fetchUris starts a new request generation and sends each uncached URI to
 * the screenshot manager or the image cache, depending on its scheme. completeRequest posts a
 * BatchRunnable once nothing is pending. Replies come back through onBitmapLoaded and
 * handleImageResponse, which cache the bitmap and retry completion for their own generation, so
 * replies to a superseded fetch can no longer complete it.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also implements the cache-lock contract, but with no-op lock methods and a zero timeout.
 */
public class ImageLoader implements SpecProcessor, ImageCacheLock {
    static final String TAG = ImageLoader.class.getSimpleName();
    static int flag;
    static int flowCounter;

    private UriCollector uriCollector;

    private final Context context;
    /**
     * Strong map from URI to loaded drawable; fetchUris and isCached treat membership here as
     * already loaded.
     */
    Map<URI, Drawable> drawableCache = new HashMap<URI, Drawable>();
    /*package*/ Map<Drawable, URI> uriByDrawable = new WeakHashMap<Drawable, URI>();
    /**
     * URIs of the current generation still awaited; completion fires only once this set is empty.
     */
    private Set<URI> pendingUris = new HashSet<URI>();
    /**
     * Generation in which each screenshot-sourced URI was requested, used to route
     * handleImageResponse replies into completeRequest.
     */
    private Map<URI, Integer> requestIds = new HashMap<URI, Integer>();
    /**
     * Incremented by every fetchUris call; completeRequest ignores any other value, so only the
     * newest request can finish.
     */
    private int requestGeneration;
    /**
     * Callbacks per generation; fetchUris clears the map, so the callbacks of a superseded request
     * are discarded.
     */
    Map<Integer, List<BaseRunnable>> callbacks = new ConcurrentHashMap<Integer, List<BaseRunnable>>();
    /*package*/ final ImageCache imageCache;
    /*package*/ final LatchRegistry loadLatches;
    /**
     * One handler per known key, all writing into the same uriCollector.
     */
    private Map<String, ImageValueHandler<?>> fieldHandlers;
    ScreenshotManager screenshotManager;
    // hears of each image stored in the cache
    ExperimentManager.Validator notifier;
    /*package*/ final ParseContext parseContext;
    private final TaskRunner taskRunner;
    /*package*/ Registry registry;
    /*package*/ TaggedLogger logger;

    @Override
    public long getLockTimeout() {
        // Zero timeout; lock, unlock and clear do nothing here.
        return 0;
    }

    @Override
    public void lock() {}

    @Override
    public void unlock() {}

    @Override
    public void clear() {}

    private static final String[] lookupStrings;
    static {
        // Fills 25 entries in order. The first pass (e = -1) takes the default branch and writes
        // index 0, then each state e from 0 to 23 writes index e + 1 and moves on. State 23
        // publishes the array and leaves the loop. Each entry is decoded from d with the XOR key
        // below before it is stored.
        String[] s = new String[25];
        int i = 0;
        int e = -1;
        String d = "";
        decode:
        do {
            // Each entry is XOR-encoded with a repeating five-value key.
            char[] chars = d.toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 5) {
                    case 0: key = 43; break;
                    case 1: key = 4; break;
                    case 2: key = 81; break;
                    case 3: key = 124; break;
                    default: key = 44; break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            String o = new String(chars).intern();
            switch (e) {
                case 0:
                    s[i] = o; i = 2; d = ""; e=1;
                    continue;
                case 1:
                    s[i] = o; i = 3; d = ""; e=2;
                    continue;
                case 2:
                    s[i] = o; i = 4; d = ""; e=3;
                    continue;
                case 3:
                    s[i] = o; i = 5; d = ""; e=4;
                    continue;
                case 4:
                    s[i] = o; i = 6; d = ""; e=5;
                    continue;
                case 5:
                    s[i] = o; i = 7; d = ""; e=6;
                    continue;
                case 6:
                    s[i] = o; i = 8; d = ""; e=7;
                    continue;
                case 7:
                    s[i] = o; i = 9; d = ""; e=8;
                    continue;
                case 8:
                    s[i] = o; i = 10; d = ""; e=9;
                    continue;
                case 9:
                    s[i] = o; i = 11; d = ""; e=10;
                    continue;
                case 10:
                    s[i] = o; i = 12; d = ""; e=11;
                    continue;
                case 11:
                    s[i] = o; i = 13; d = ""; e=12;
                    continue;
                case 12:
                    s[i] = o; i = 14; d = ""; e=13;
                    continue;
                case 13:
                    s[i] = o; i = 15; d = ""; e=14;
                    continue;
                case 14:
                    s[i] = o; i = 16; d = ""; e=15;
                    continue;
                case 15:
                    s[i] = o; i = 17; d = ""; e=16;
                    continue;
                case 16:
                    s[i] = o; i = 18; d = ""; e=17;
                    continue;
                case 17:
                    s[i] = o; i = 19; d = ""; e=18;
                    continue;
                case 18:
                    s[i] = o; i = 20; d = ""; e=19;
                    continue;
                case 19:
                    s[i] = o; i = 21; d = ""; e=20;
                    continue;
                case 20:
                    s[i] = o; i = 22; d = ""; e=21;
                    continue;
                case 21:
                    s[i] = o; i = 23; d = ""; e=22;
                    continue;
                case 22:
                    s[i] = o; i = 24; d = ""; e=23;
                    continue;
                case 23:
                    s[i] = o;
                    lookupStrings = s;
            break decode;
                default:
                    s[i] = o; i = 1; d = ""; e=0;
                    continue;
            }
        } while (true);
    }

    private static final Set<String> knownKeys;
    static {
        Set<String> s = new ImageUriKeys();
        knownKeys = Collections.unmodifiableSet(s);
    }
    /**
     * Tells whether a name is one of the keys that the field handlers are built for.
     */
    public static boolean isKnownKey(String name) {
        return knownKeys.contains(name);
    }

    /**
     * Releases the latch for this URI without touching pendingUris; a string that cannot be parsed
     * is logged and ignored.
     */
    private void cancelUri(String uri) {
        URI parsedUri = null;
        try {
            parsedUri = new URI(uri);
        } catch (URISyntaxException e) {
            Logger.warning(TAG, lookupStrings[19], e);
        }
        if (parsedUri != null) {
            loadLatches.markFinished(parsedUri);
        }
    }

    private void loadUri(String uri) {
        // Must run on the dispatcher's thread, which is checked before any work is done.
        parseContext.getDispatcher().checkThread();
        URI parsedUri = null;
        try {
            parsedUri = new URI(uri);
        } catch (URISyntaxException e) {
            Logger.warning(TAG, lookupStrings[1], e);
        }
        if (parsedUri != null) {
            List<URI> list = new LinkedList<URI>();
            list.add(parsedUri);
            // Goes through fetchUris, so it starts a new generation and supersedes any request
            // still in flight.
            fetchUris(list, new NoOpTask(this));
        }
    }

    public ImageLoader(Context context, TaskRunner sharedTaskRunner, ExecutorService executorService, OperationLog operationLog, ParseContext parseContext) {
        // Created first because the ImageCache built below takes it.
        loadLatches = new LatchRegistry(this, null);
        // Keeps the application context rather than the context passed in.
        this.context = context.getApplicationContext();
        this.taskRunner = sharedTaskRunner;
        this.parseContext = parseContext;
        RegistryBuilder calls = new RegistryBuilder(this);
        RequestChainBuilder chain = new RequestChainBuilder(this);
        try {
            registry = calls
                    .register(lookupStrings[2], ImageLoader.class.getDeclaredMethod("", String.class))
                    .build(parseContext.getDispatcher());

            logger = chain
                    .register(lookupStrings[4], ImageLoader.class.getDeclaredMethod("", String.class))
                    .build(parseContext.getDispatcher());
        } catch (NoSuchMethodException e) {
            Logger.severe(TAG, lookupStrings[3], e);
            // the calls registered so far still go through
            registry = calls.build(parseContext.getDispatcher());
            logger = chain.build(parseContext.getDispatcher());
        }
        this.imageCache = new ImageCache(new UploadListener(this), context, executorService, operationLog, loadLatches);

        this.uriCollector = new UriCollector(this);
        this.fieldHandlers = new HashMap<String, ImageValueHandler<?>>();
        // Every known key gets its own handler, each bound to the same collector, so applying any
        // handler adds URIs to one list.
        for (String key : knownKeys) {
            ImageValueHandler<?> handler = ConverterFactory.create(uriCollector);
            fieldHandlers.put(key, handler);
        }
    }

    public Resources getResources() {
        return context.getResources();
    }

    public void setListener(ScreenshotManager manager) {
        screenshotManager = manager;
    }

    private static <S> void applyHandler(ImageValueHandler<S> handler, Object value) throws JSONException, ApptimizeException {
        // Applies the value only when it has the handler's declared type; any other value, null
        // included, raises a JSONException that carries the value.
        if (handler.valueType().isInstance(value)) {
            handler.apply(handler.valueType().cast(value));
            return;
        }
        throw new JSONException(lookupStrings[18] + value);
    }

    /**
     * Synchronized because the collector is shared: it is cleared, filled by the handlers and then
     * read. Items whose path has no handler are skipped, and a failing item is logged while the
     * rest still run.
     */
    private synchronized List<URI> resolveUris(List<RuleSet> groups) {
        List<RuleItem> actions = RuleSet.mergeItems(groups);
        uriCollector.clear();
        for (RuleItem action : actions) {
            try {
                PropertyBinding binding = PropertyBinding.of(action);
                    if (fieldHandlers.containsKey(binding.getPath())) {
                    applyHandler(fieldHandlers.get(binding.getPath()), binding.getValue());
                }
            } catch (JSONException e) {
                Logger.warning(TAG, lookupStrings[24], e);
            } catch (ApptimizeException e) {
                Logger.warning(TAG, lookupStrings[23], e);
            }
        }

        return uriCollector.getUris();
    }

    public void loadImages(List<RuleSet> resourceGroups, BaseRunnable callback) {
        List<URI> uris = resolveUris(resourceGroups);
        // With nothing to load, the callback runs at once on the calling thread and no generation
        // starts.
        if (uris.isEmpty()) {
            callback.run();
            return;
        }
        fetchUris(uris, callback);
    }

    private synchronized void fetchUris(List<URI> uris, BaseRunnable callback) {
        // Starting a generation clears the pending set and every registered callback, so the
        // previous request can no longer complete.
        requestGeneration++;
        pendingUris.clear();
        callbacks.clear();

        for (URI uri : uris) {
            // URIs that are already cached are neither marked pending nor fetched.
            if (drawableCache.containsKey(uri)) {
                continue;
            }
            Logger.verbose(TAG, lookupStrings[5] + uri);
            pendingUris.add(uri);
            String scheme = uri.getScheme();
            // This scheme goes to the screenshot manager, with its generation recorded so
            // handleImageResponse can complete it; without a manager the URI leaves pending at
            // once.
            if (scheme.equals(lookupStrings[7])) {
                if (screenshotManager != null) {
                    requestIds.put(uri, requestGeneration);
                    screenshotManager.requestImage(uri);
                } else {
                    pendingUris.remove(uri);
                }
                continue;
            }
            // These two schemes are fetched by the image cache, tagged with the current
            // generation.
            if (scheme.equals(lookupStrings[10]) || scheme.equals(lookupStrings[9])) {
                imageCache.fetch(uri, requestGeneration);
                continue;
            }
            // This scheme, and any scheme not recognised above, leaves pending at once (the latter
            // with an info log), so neither holds up completion.
            if (scheme.equals(lookupStrings[6])) {
                pendingUris.remove(uri);
                continue;
            }
            Logger.info(TAG, lookupStrings[8] + uri);
            pendingUris.remove(uri);
        }

        callbacks.put(requestGeneration, new ArrayList<BaseRunnable>());
        callbacks.get(requestGeneration).add(callback);

        // Checked right away so that a batch with nothing pending completes immediately; for
        // example, two cached URIs plus one of the dropped scheme leave pendingUris empty, and the
        // BatchRunnable is posted within this call.
        completeRequest(requestGeneration);
    }

    private synchronized void completeRequest(int requestGeneration) {
        // Stale generations stop here: a bitmap from generation 3 arriving after fetchUris has
        // moved to 4 is still cached but posts no completion.
        if (requestGeneration != this.requestGeneration) {
            return;
        }
        if (pendingUris.isEmpty()) {
            // Completion is posted to the task runner rather than run inline, and the latch
            // registry is told that storing has finished.
            taskRunner.post(new BatchRunnable(this, requestGeneration));
            loadLatches.storeFinished();
        }
    }

    private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
        // Leaves pending and releases its latch even for a null bitmap, so a failed decode does
        // not stall the batch.
        pendingUris.remove(uri);
        loadLatches.markFinished(uri);
        if (bitmap == null) {
            return;
        }
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawableCache.put(uri, drawable);
        // The reverse lookup has weak keys, so its entry alone does not keep a drawable reachable.
        uriByDrawable.put(drawable, uri);
    }

    /*package*/ final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int requestGeneration) {
        Logger.debug(TAG, lookupStrings[17] + uri);
        cacheBitmap(uri, bitmap);
        completeRequest(requestGeneration);
    }

    private byte[] decodeDataUri(String imageData) throws IOException {
        // The input must start with a fixed prefix; a fixed-length lead is then cut off and the
        // rest is Base64-decoded with default flags.
        if (!imageData.startsWith(lookupStrings[22])) {
            throw new IOException(lookupStrings[21] + imageData);
        }
        imageData = imageData.substring(lookupStrings[20].length());
        return Base64.decode(imageData, Base64.DEFAULT);
    }

    public void handleImageResponse(JSONObject data) {
        try {
            // Reads the image data and the URI from two fields of the JSON reply; BitmapFactory
            // returns null for bytes it cannot decode, and cacheBitmap tolerates that.
            byte[] jpegBytes = decodeDataUri(data.getString(lookupStrings[15]));
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
            URI uri = new URI(data.getString(lookupStrings[12]));
            // The raw bytes reach the latch registry whether or not this URI was requested.
            loadLatches.storeResponse(uri, jpegBytes);
            // Only URIs that fetchUris sent to the screenshot manager have a recorded generation;
            // others are logged and not cached.
            if (requestIds.containsKey(uri)) {
                onBitmapLoaded(uri, bitmap, requestIds.get(uri));
            } else {
                Logger.debug(TAG, lookupStrings[14] + uri);
            }
        } catch (JSONException e) {
            Logger.error(TAG, lookupStrings[16], e);
        } catch (IOException e) {
            Logger.error(TAG, lookupStrings[11], e);
        } catch (URISyntaxException e) {
            Logger.error(TAG, lookupStrings[13], e);
        }
    }

    @Override
    public void fetchResources(BaseConfig session, BaseRunnable callback) {
        loadImages(session.getRuleSets(), callback);
    }

    @Override
    public void loadCachedResources(BaseConfig session, BaseRunnable callback) {
        // Loads from the cache in resolve order and stops at the first URI that is not found, so
        // later URIs stay unloaded; the callback runs either way.
        for (URI uri : resolveUris(session.getRuleSets())) {
            Bitmap bitmap = imageCache.loadCached(uri);
            if (bitmap == null) {
                Logger.info(TAG, String.format(lookupStrings[0], uri));
                break;
            }
            cacheBitmap(uri, bitmap);
        }
        callback.run();
    }

    public ImageLoaderTransaction createSession() {
        return new ImageLoaderTransaction(this);
    }

    /**
     * True only when every resolved URI has a drawable, so an empty resolution yields true.
     */
    public synchronized boolean isCached(List<RuleSet> resources) {
        for (URI uri : resolveUris(resources)) {
            if (!drawableCache.containsKey(uri)) {
                return false;
            }
        }
        return true;
    }
}
