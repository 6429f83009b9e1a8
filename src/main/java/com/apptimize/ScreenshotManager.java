package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the visual editor the current activity (window as a Bitmap, view tree as JSON) and asks it for images, through the editor socket.
 */
class ScreenshotManager implements SocketConnection.Listener {
    static final String TAG = ScreenshotManager.class.getSimpleName();
    private static final int QUALITY = 80;
    private static final long LAYOUT_WAIT_MS = 100L;

    final String appId;
    final ActivityScheduler scheduler;
    final SocketConnection connection;
    final Bitmap.CompressFormat screenshotConfig = Bitmap.CompressFormat.JPEG;
    final RetryPolicy retryPolicy = new RetryPolicy();
    // screenshots sent on this connection; touched only on the upload thread, and on attach
    int attemptCount;
    // one thread: uploads go out in order
    private final ScheduledExecutorService uploads = SharedExecutors.scheduler;
    private volatile ScreenshotUploadTask lastUpload;
    private volatile EditorMessageHandler messageHandler;

    /** The editor's host and port come from {@code settings} (see {@link SocketConnection}). */
    ScreenshotManager(String appId, ActivityScheduler scheduler, Properties settings) {
        this.appId = appId;
        this.scheduler = scheduler;
        this.connection = new SocketConnection(settings, this);
    }

    void setMessageHandler(EditorMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    /** Connects to the editor. */
    void start() {
        connection.open();
    }

    void stop() {
        connection.close();
    }

    boolean isOpen() {
        return connection.isOpen();
    }

    /** Sends the editor a screenshot of the current activity. */
    void requestScreenshot() {
        new ScreenshotRequestRunnable(this, scheduler).run();
    }

    @Override
    public void onOpen() {
        new EditorOpenRunnable(this, scheduler).run();
    }

    @Override
    public void onMessage(JSONObject message) {
        EditorMessageHandler handler = messageHandler;
        if (handler == null) {
            Logger.debug(TAG, "no handler for an editor message");
            return;
        }
        scheduler.schedule(new MessageDispatchTask(handler, message));
    }

    @Override
    public void onClose() {
        lastUpload = null;
    }

    /** The editor (re)connected: numbering starts again, and it gets the activity's screenshot. */
    void attachActivity(Activity activity) {
        attemptCount = 0;
        processActivity(activity);
    }

    /** On the main thread: captures the activity once its window is laid out. */
    void processActivity(Activity activity) {
        if (!isOpen()) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            ActivityScheduler.handler.postDelayed(new ActivityReadyTask(this, activity), LAYOUT_WAIT_MS);
            return;
        }
        scheduler.schedule(new ActivityStartCallback(this));
    }

    /** The layout wait is over: tries again with the current activity. */
    void handleActivity(Activity activity) {
        scheduler.schedule(new ActivityStartHandler(this));
    }

    /** On the main thread: draws the window into a Bitmap. */
    void captureActivity(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = BitmapFactoryCompat.createBitmap(activity.getResources().getDisplayMetrics(),
                root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        ThreadRunner.post(ActivityScheduler.handler, new ScreenshotCaptureTask(this, activity, shot));
    }

    /**
     * With {@code describeViews} (main thread): reads the view tree of the activity's bound screen and sends it, then
     * the screenshot (without a tree to read, only the screenshot); else sends the screenshot (upload thread).
     */
    void processScreenshot(Activity activity, Bitmap shot, JSONArray viewHierarchy, boolean describeViews) {
        if (describeViews) {
            ExperimentManager.ScreenState screen = messageHandler.experimentManager.stateFor(activity);
            try {
                if (screen != null) {
                    uploads.execute(new ScreenshotMessageTask(this, new JSONArray().put(screen.binder.toJson()), activity, shot));
                    return;
                }
            } catch (JSONException e) {
                Logger.warning(TAG, "cannot describe the views", e);
            }
            uploads.execute(new ActivityShotRunnable(this, activity, shot, null));
            return;
        }
        ScreenshotUploadTask upload = new ScreenshotUploadTask(this, shot, viewHierarchy);
        lastUpload = upload;
        uploads.execute(upload);
    }

    /** The screenshot message, or null when there is nothing to send; out of memory is worth a retry. */
    JSONObject buildScreenshotJson(Bitmap shot, Bitmap.CompressFormat format, int id, JSONArray viewHierarchy) throws RetryableException {
        if (shot == null || shot.isRecycled() || !isOpen()) {
            return null;
        }
        String image;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            shot.compress(format, QUALITY, out);
            image = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (OutOfMemoryError e) {
            throw new RetryableException(e);
        }
        try {
            JSONObject json = new JSONObject();
            // the type, app and view keys of ScreenshotMessageTask's message
            json.put(ScreenshotMessageTask.STRINGS[1], ScreenshotMessageTask.STRINGS[2]);
            json.put("id", id);
            json.put(ScreenshotMessageTask.STRINGS[4], appId);
            json.put("image", image);
            if (viewHierarchy != null) {
                json.put(ScreenshotMessageTask.STRINGS[3], viewHierarchy);
            }
            return json;
        } catch (JSONException e) {
            Logger.warning(TAG, "cannot build the screenshot message", e);
            return null;
        }
    }

    void dispatchMessage(JSONObject message) {
        connection.send(message);
    }

    /** Asks the editor for an image; its answer goes to ImageLoader.handleImageResponse. */
    void requestImage(URI uri) {
        uploads.execute(new UriReportRunnable(this, uri));
    }

    /** Tries the last screenshot upload again after a delay. */
    final class RetryPolicy {
        void delay(long millis) {
            ScreenshotUploadTask upload = lastUpload;
            if (upload != null && isOpen()) {
                uploads.schedule(upload, millis, TimeUnit.MILLISECONDS);
            }
        }
    }
}
