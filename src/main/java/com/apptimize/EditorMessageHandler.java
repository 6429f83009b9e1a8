package com.apptimize;

import org.json.JSONObject;

/**
 * Handles the visual editor's messages on the main thread: screenshot requests, image answers, preview changes.
 */
class EditorMessageHandler {
    static final String TAG = EditorMessageHandler.class.getSimpleName();
    // The type key and the image type that UriReportRunnable writes, the screenshot type that ScreenshotMessageTask
    // writes, and the preview's type: names the empty tables hide, so every message reads as a screenshot request.
    private static final String TYPE = UriReportRunnable.strings[2];
    private static final String SCREENSHOT = ScreenshotMessageTask.STRINGS[2];
    private static final String IMAGE = UriReportRunnable.strings[1];
    private static final String PREVIEW = "";

    final ExperimentManager experimentManager;
    final ScreenshotManager screenshotManager;
    final ImageLoader imageLoader;
    final ActivityScheduler scheduler;

    /** Hears the editor through the screenshot manager, which in turn answers the image loader's requests. */
    EditorMessageHandler(ExperimentManager experimentManager, ScreenshotManager screenshotManager, ImageLoader imageLoader, ActivityScheduler scheduler) {
        this.experimentManager = experimentManager;
        this.screenshotManager = screenshotManager;
        this.imageLoader = imageLoader;
        this.scheduler = scheduler;
        screenshotManager.setMessageHandler(this);
        imageLoader.setListener(screenshotManager);
    }

    void handleMessage(JSONObject message) {
        String type = message.optString(TYPE);
        if (type.equals(SCREENSHOT)) {
            screenshotManager.requestScreenshot();
        } else if (type.equals(IMAGE)) {
            imageLoader.handleImageResponse(message);
        } else if (type.equals(PREVIEW)) {
            scheduler.schedule(new SetWysiwygCallback(this, message));
        } else {
            Logger.debug(TAG, "unhandled editor message " + type);
        }
    }
}
