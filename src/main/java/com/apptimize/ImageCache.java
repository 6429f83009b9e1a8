/*
 * Keeps downloaded images as files in a cache directory, named from their URI, and serves loads
 * from there. A load runs on the executor. It reads the cached file; if that is missing, it either
 * waits on the latch registry or downloads, caches and decodes the image. A URI whose load ends
 * without a bitmap is remembered with its request generation, and a later successful download
 * queues a retry. The listener, when set, is told the outcome of every load.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * Downloads http(s) images into its disk cache directory and serves them from that cache.
 */
class ImageCache {
    static final String TAG = ImageCache.class.getSimpleName();
    private static final String DIRECTORY = "apptimize_images";
    private static final int TIMEOUT_MS = 15000;
    private static ImageCache instance;

    private final UploadListener listener;
    private final ExecutorService executor;
    private final OperationLog operationLog;
    private final LatchRegistry latches;
    final File cacheDir;
    // downloads that failed, with their request generation, for refetchFailed()
    private final Map<URI, Integer> failed = new HashMap<URI, Integer>();

    ImageCache(UploadListener listener, Context context, ExecutorService executor, OperationLog operationLog, LatchRegistry latches) {
        this.listener = listener;
        this.executor = executor;
        this.operationLog = operationLog;
        this.latches = latches;
        // The directory sits under the app's cache dir; resolveDir recreates it on each use if it
        // is gone.
        this.cacheDir = new File(context.getApplicationContext().getCacheDir(), DIRECTORY);
    }

    /** The process's cache-only manager (no listener): reads, writes and prunes the image cache. */
    static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            // The shared instance has no latch registry, so a load with no cached file always
            // downloads and writes the file through store.
            instance = new ImageCache(null, context, SharedExecutors.background, new OperationLog(), null);
        }
        return instance;
    }

    static File resolveDir(File dir) {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The cache file name of a URI. */
    String keyFor(URI uri) {
        // A name-based UUID of the URI's UTF-8 text, so the same URI always maps to the same file
        // name and the name contains no path separators.
        return UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    private File fileFor(URI uri) {
        return new File(resolveDir(cacheDir), keyFor(uri));
    }

    boolean contains(URI uri) {
        return fileFor(uri).isFile();
    }

    void store(URI uri, byte[] body) {
        File file = fileFor(uri);
        // The body is written to a side file and then renamed, so isFile checks don't find a
        // half-written image under the final name. On failure the side file is deleted and the
        // error is only logged.
        File partial = new File(file.getPath() + ".part");
        try {
            OutputStream out = new FileOutputStream(partial);
            try {
                out.write(body);
            } finally {
                out.close();
            }
            if (!partial.renameTo(file)) {
                throw new IOException(file.getPath());
            }
        } catch (IOException e) {
            partial.delete();
            Logger.warning(TAG, "cannot cache " + uri, e);
        }
    }

    Bitmap loadCached(URI uri) {
        File file = fileFor(uri);
        // Returns null both when nothing is cached and when the file cannot be decoded as a
        // bitmap.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** Keeps the cached files of these URIs and deletes the others. */
    void keepOnly(Set<URI> uris) {
        executor.execute(new DeleteUnneededFilesTask(this, uris));
    }

    /** Loads one image in the background; the listener gets it (null on failure) with its request generation. */
    void fetch(URI uri, int requestGeneration) {
        executor.execute(new ImageLoadTask(this, uri, requestGeneration));
    }

    /** Fetches again every image whose download failed. */
    void refetchFailed() {
        Map<URI, Integer> retry;
        // Copies and clears the map under the lock, then fetches outside it. Each retry keeps its
        // old generation: a URI that failed in generation 3 is fetched again as generation 3.
        synchronized (failed) {
            retry = new HashMap<URI, Integer>(failed);
            failed.clear();
        }
        for (Map.Entry<URI, Integer> entry : retry.entrySet()) {
            fetch(entry.getKey(), entry.getValue());
        }
    }

    void load(URI uri, int requestGeneration) {
        Bitmap bitmap = loadCached(uri);
        if (bitmap == null && latches != null && latches.isDisconnected(uri)) {
            // this process doesn't download: wait until another one has loaded the image into the cache
            latches.awaitLatch(uri);
            bitmap = loadCached(uri);
        } else if (bitmap == null) {
            long start = SystemClock.elapsedRealtime();
            try {
                byte[] body = download(uri);
                if (latches != null) {
                    latches.storeResponse(uri, body);
                } else {
                    store(uri, body);
                }
                // Decodes the downloaded bytes rather than the file, so a bitmap is still returned
                // if store could not write the file.
                bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                operationLog.recordLoaded(uri, body.length, SystemClock.elapsedRealtime() - start);
                // a download worked: those that failed are tried again
                executor.execute(new ReloadTask(this));
            } catch (IOException | RuntimeException e) {
                operationLog.recordFailed(uri, e);
            }
        }
        // Any load ending without a bitmap is remembered for refetchFailed: a wait that found no
        // file, a download error, or bytes that don't decode. It replaces any older generation for
        // the same URI.
        if (bitmap == null) {
            synchronized (failed) {
                failed.put(uri, requestGeneration);
            }
        }
        if (listener != null) {
            listener.onBitmapLoaded(uri, bitmap, requestGeneration);
        }
    }

    private byte[] download(URI uri) throws IOException {
        DeviceAppUtils.setThreadStatsTag();
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        try {
            // Connecting and reading each time out after 15 seconds. Any status other than 200,
            // such as 204 or a redirect that is not followed, is an error.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + uri);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until end of stream, so the whole body is held in memory
                // before it is cached or decoded.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
