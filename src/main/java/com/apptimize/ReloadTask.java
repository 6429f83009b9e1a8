package com.apptimize;

class ReloadTask extends BaseRunnable {
    final UploadManager uploadManager;

    ReloadTask(UploadManager uploadManager) {
        this.uploadManager = uploadManager;
    }

    @Override public void run() {
        uploadManager.uploadAll();
    }
}
