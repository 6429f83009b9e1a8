/*
 * Runnable that, when run, has the given ImageCache load one URI under the batch number the task
 * was built with.
 */
package com.apptimize;

import java.net.URI;

class ImageLoadTask extends BaseRunnable {
    final ImageCache imageCache;
    final URI uri;
    final int batchNumber;

    ImageLoadTask(ImageCache imageCache, URI uri, int batchNumber) {
        this.imageCache = imageCache;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override public void run() {
        imageCache.load(uri, batchNumber);
    }
}
