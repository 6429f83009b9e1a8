/*
 * Links a ServiceClient to the service: on connect it wraps the binder in a Messenger and
 * registers, and on disconnect it resets the client.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/** Joins a ServiceClient to ApptimizeService: registers once bound, forgets the service when it goes. */
class ClientServiceConnection implements ServiceConnection {
    private static final String TAG = ClientServiceConnection.class.getSimpleName();
    final ServiceClient client;

    ClientServiceConnection(ServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A null binder is only logged; no messenger is set and no registration is sent.
        if (binder == null) {
            Logger.warn(TAG, "service " + name + " gave no binder");
            return;
        }
        // The messenger is set first so that sendRegistration runs with it in place.
        client.remoteMessenger = new Messenger(binder);
        client.sendRegistration();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.resetConnection();
    }
}
