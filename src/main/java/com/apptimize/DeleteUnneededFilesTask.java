/*
 * Deletes each file in the image cache directory whose name is not the cache key of one of the
 * needed URIs. Keys are computed first. Disk writes are then permitted under StrictMode for the
 * directory scan and deletions, and the previous thread policy is restored in finally.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class DeleteUnneededFilesTask extends BaseRunnable {
    final ImageCache imageCache;
    final Set neededUris;

    DeleteUnneededFilesTask(ImageCache imageCache, Set neededUris) {
        this.imageCache = imageCache;
        this.neededUris = neededUris;
    }

    @Override public void run() {
        Set neededKeys = new HashSet();

        for (Object o : neededUris) {
            URI uri = (URI)o;
            neededKeys.add(imageCache.keyFor(uri));
        }

        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            File dir = ImageCache.resolveDir(imageCache.cacheDir);
            for (File file : dir.listFiles()) {
                if (!neededKeys.contains(file.getName())) {
                    file.delete();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
