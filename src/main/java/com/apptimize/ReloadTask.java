/*
 * Deferred call asking the image cache to refetch the entries its refetchFailed method selects.
 */
package com.apptimize;

class ReloadTask extends BaseRunnable {
    final ImageCache imageCache;

    ReloadTask(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    @Override public void run() {
        imageCache.refetchFailed();
    }
}
