/*
 * Coordinates waiting on per-URI image loads: awaitLatch blocks until another thread calls
 * markFinished for the same URI, unless that URI has already finished. The latches map and
 * finished set are guarded by this object's monitor. The blocking wait and the countdown happen
 * outside it, so markFinished can run while waiters sleep. Finished URIs later drive
 * storeFinished, which prunes the image cache to just those URIs, and storeResponse writes
 * downloaded bytes into that cache, all through the owning ImageLoader.
 */
package com.apptimize;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class LatchRegistry {
    /**
     * URIs that markFinished has seen. Once a URI is here, awaitLatch returns at once and creates
     * no latch for it.
     */
    private final Set<URI> finished;
    final ImageLoader imageLoader;
    /**
     * One latch with count 1 per URI still being awaited. markFinished removes the entry when it
     * counts the latch down.
     */
    private final Map<URI, CountDownLatch> latches;
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[3];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        // Slots fill in the order 0, 1, 2: the default branch (step -1) stores slot 0, case 0
        // stores slot 1, and case 1 stores slot 2 and then publishes the array.
        decode: while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int end = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char ch = work[offset];
                        int mask;
                        switch (position % 5) {
                            case 0:
                                mask = 72;
                                break;
                            case 1:
                                mask = 45;
                                break;
                            case 2:
                                mask = 115;
                                break;
                            case 3:
                                mask = 44;
                                break;
                            default:
                                mask = 111;
                                break;
                        }
                        work[offset] = (char) (ch ^ mask);
                        position++;
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        offset = end;
                    }
                    phase = 1;
                    continue;
                }
                if (end <= position) {
                    String value = new String(buffer).intern();
                    switch (step) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }

    private LatchRegistry(ImageLoader imageLoader) {
        super();
        this.imageLoader = imageLoader;
        this.latches = new HashMap<>();
        this.finished = new HashSet<>();
    }

    /**
     * The second parameter is not read; this overload only delegates to the private constructor.
     */
    LatchRegistry(ImageLoader imageLoader, ImageUriKeys marker) {
        this(imageLoader);
    }

    /**
     * The answer depends only on whether the options report enabled; the uri argument is ignored,
     * so every URI gets the same result.
     */
    public boolean isDisconnected(URI uri) {
        return !this.imageLoader.parseContext.getOptions().isEnabled();
    }

    public void awaitLatch(URI uri) {
        int flag = ImageLoader.flag;
        CountDownLatch latch;
        // Checking finished and creating the latch under one lock means no markFinished is missed:
        // either the URI is already finished, or the latch that markFinished will count down is
        // this same one.
        synchronized (this) {
            if (this.finished.contains(uri)) {
                return;
            }
            latch = this.latches.get(uri);
            if (latch == null) {
                latch = new CountDownLatch(1);
                this.latches.put(uri, latch);
            }
        }

        // Runs after the lock is released and passes the lock timeout and the URI text.
        this.imageLoader.registry.call(strings[0], this.imageLoader.getLockTimeout(), uri.toString());
        // Waits until the count reaches zero. An interrupt is logged, and while ImageLoader.flag
        // is 0 the wait resumes, so an interrupt does not end the wait.
        while (latch.getCount() != 0L) {
            try {
                latch.await();
                continue;
            } catch (InterruptedException e) {
                Logger.warn(ImageLoader.TAG, strings[1], e);
                if (flag == 0) {
                    continue;
                }
            }
            break;
        }
    }

    public void markFinished(URI uri) {
        int flag = ImageLoader.flag;
        CountDownLatch latch;
        // Adding to finished and removing the latch in one step means a later awaitLatch sees the
        // URI as finished, instead of creating a latch that nobody would count down.
        synchronized (this) {
            this.finished.add(uri);
            latch = this.latches.get(uri);
            this.latches.remove(uri);
        }

        // The latch is null when nobody waited. Counting it down releases every thread blocked on
        // this URI, since they all share the one latch.
        if (latch != null) {
            latch.countDown();
        }

        this.imageLoader.logger.log(strings[2], uri.toString());
        if (flag != 0) {
            ++BaseRunnable.totalCount;
        }
    }

    void storeResponse(URI uri, byte[] body) {
        // Stores the bytes when the URI is already in the cache or when the options allow caching,
        // then notifies listeners of the stored URI.
        if (this.imageLoader.imageCache.contains(uri) || this.imageLoader.parseContext.getOptions().isCachingAllowed()) {
            this.imageLoader.imageCache.store(uri, body);
            this.imageLoader.notifier.notifyStored(uri);
        }
    }

    void storeFinished() {
        // Prunes only when enabled, or when a screenshot manager exists and is open. The null
        // check runs first, so isOpen is never called on null.
        if (this.imageLoader.parseContext.getOptions().isEnabled() || this.imageLoader.screenshotManager != null && this.imageLoader.screenshotManager.isOpen()) {
            this.imageLoader.imageCache.keepOnly(this.finished);
        }
    }
}
