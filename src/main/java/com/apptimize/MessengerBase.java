package com.apptimize;

/** One process's side of the multi-process channel: what the process asks of ApptimizeService. */
abstract class MessengerBase {

    public abstract int getPid();

    public abstract void bind();

    // A value message (code 1): the store's owner has reached this version.
    public abstract void sendValue(String category, String name, long value, Object[] params);

    // A broadcast message (code 3): the other processes run the named call and compare versions.
    public abstract void sendBroadcast(String category, String name, long value, Object[] params);

    // Told when the service lets this process lead (onStart) and when the service pauses (onStop).
    public abstract void setListener(Lifecycle lifecycle);

    // Asks to lead the session (code 4).
    public abstract void requestLead();

    // Gives the lead back (code 5).
    public abstract void releaseLead();

    // Stops the service (code 6).
    public abstract void stop();
}
