package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class DeleteUnneededFilesTask extends BaseRunnable {
    final UploadManager uploadManager;
    final Set neededUris;

    DeleteUnneededFilesTask(UploadManager mgr, Set neededUris) {
        this.uploadManager = mgr;
        this.neededUris = neededUris;
    }

    @Override public void run() {
        Set neededKeys = new HashSet();

        for (Object o : neededUris) {
            URI uri = (URI)o;
            neededKeys.add(uploadManager.keyFor(uri));
        }

        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            File dir = UploadManager.resolveDir(uploadManager.cacheDir);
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
