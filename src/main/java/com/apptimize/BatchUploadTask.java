package com.apptimize;

import java.net.URI;

class BatchUploadTask extends BaseRunnable {
    final UploadManager uploadManager;
    final URI uri;
    final int batchNumber;

    BatchUploadTask(UploadManager uploadManager, URI uri, int batchNumber) {
        this.uploadManager = uploadManager;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override public void run() {
        uploadManager.uploadBatch(uri, batchNumber);
    }
}
