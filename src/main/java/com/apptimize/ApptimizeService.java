/*
 * Builds one MultiProcessBroadcaster when the service is created, running on the shared background
 * executor, and attaches it to the shared Settings. Clients that bind get the binder of its
 * messenger, and onDestroy detaches it again.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The bound service that hosts MultiProcessBroadcaster for all of the app's processes. */
public class ApptimizeService extends Service {
    private Settings settings;
    private MultiProcessBroadcaster broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = Settings.getInstance();
        broadcaster = new MultiProcessBroadcaster(settings, this, new Dispatcher(SharedExecutors.background));
        // The returned messenger is not used here; onBind asks for it again and returns its
        // binder.
        broadcaster.getMessenger();
        settings.attach(broadcaster);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return broadcaster.getMessenger().getBinder();
    }

    @Override
    public void onDestroy() {
        // Undoes the attach from onCreate before the base service is torn down.
        settings.detach(broadcaster);
        super.onDestroy();
    }
}
