/*
 * Talks to a bound service through Messenger objects. Registration sends this process's id
 * together with a reply messenger whose handler runs on the local broadcaster's looper, and a
 * successful registration send opens the latch that connectAndWait blocks on. sendMessage binds on
 * demand, waits up to ten seconds for that latch, and retries when the buffer is full or the
 * service has died. Values and broadcasts are either handled in-process by the settings object or
 * queued as send tasks on an executor. Replies about shared stores are checked against the local
 * store versions, and a disagreement leads to a delayed recheck or a dispatched mismatch task.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceClient extends MessengerBase {

    final Context context;

    final Dispatcher dispatcher;

    /**
     * This process's id, captured once in the constructor and put into registration and value
     * messages.
     */
    private final int pid;

    final Settings settings;

    Lifecycle listener;

    /**
     * Messenger for the bound service. It is null at construction and again after resetConnection,
     * and sendRegistration and sendMessage call send on it directly.
     */
    Messenger remoteMessenger;

    private LocalBroadcaster channelThread;

    /**
     * Passed as replyTo in registration and lead requests, so the service's answers reach the
     * ReplyHandler on the broadcaster's looper.
     */
    private Messenger replyMessenger;

    /**
     * Prevents a second bindService call. It is read and written only under this object's lock,
     * and resetConnection clears it so the next bind calls bindService again.
     */
    private boolean binding = false;

    /**
     * Makes stop queue its message only on the first call.
     */
    boolean stopped = false;

    // How long a message waits for the service to bind and take the registration before it is dropped.
    private static final long CONNECT_TIMEOUT_MS = 10000L;

    /**
     * Opened by a successful registration send. resetConnection replaces it with a closed latch,
     * so senders wait for a fresh registration after the service dies.
     */
    private CountDownLatch connectedLatch = new CountDownLatch(1);

    /**
     * Backed by a single-thread executor, which takes the send tasks off the caller's thread.
     */
    private AsyncExecutor taskQueue = new AsyncExecutor(Executors.newSingleThreadExecutor());

    /**
     * Delayed sync checks keyed by store name; checkScheduledSync keeps at most one per store.
     */
    private Map<String,Future> pendingFutures = new HashMap<>();

    private ServiceConnection serviceConnection = new ClientServiceConnection(this);

    /**
     * Log tag, set to the class's simple name when the static initializer finishes.
     */
    static final String TAG;

    /**
     * Bundle keys and log texts, filled by the static initializer and read by index.
     */
    private static final String[] strings;

    /**
     * Drops the messenger, installs a closed latch and clears the binding flag. The next
     * connectAndWait therefore calls bindService again and waits for a new registration before
     * sending.
     */
    public void resetConnection() {
        remoteMessenger = null;
        connectedLatch = new CountDownLatch(1);
        synchronized(this) {
            binding = false;
        }
    }

    /**
     * Captures the process id, builds the reply messenger on the local broadcaster's looper and
     * registers this client with the settings object. The settings flag is read once at entry.
     */
    public ServiceClient(Settings settings,Context context,Dispatcher dispatcher) {
        super();
        boolean flowFlag = Settings.flowFlag;
        listener = null;
        remoteMessenger = null;
        this.settings = settings;
        this.context = context;
        this.dispatcher = dispatcher;
        pid = android.os.Process.myPid();
        channelThread = LocalBroadcaster.getInstance();
        replyMessenger = new Messenger(new ReplyHandler(this,channelThread.getLooper()));
        settings.setClient(this);
        if(flowFlag) {
            BaseRunnable.flowCounter++;
        }
    }

    @Override
    public int getPid() {
        return pid;
    }

    /**
     * The flag is set under the lock before bindService is called, so two concurrent callers
     * cannot both bind. Only the first call after construction or after resetConnection reaches
     * bindService.
     */
    @Override
    public void bind() {
        synchronized(this) {
            if(binding) {
                return;
            }
            binding = true;
        }
        context.bindService(new Intent(context,ApptimizeService.class),serviceConnection,Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns false when the latch stays closed for ten seconds. An interrupt while waiting
     * propagates to sendMessage.
     */
    private boolean connectAndWait() throws InterruptedException {
        bind();
        return connectedLatch.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends message code 2, which carries the process id and the reply messenger, and counts the
     * latch down only when the send succeeds.
     */
    final void sendRegistration() {
        boolean flowFlag = Settings.flowFlag;
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putInt(strings[0],pid);
        android.os.Message message = Message.obtain();
        message.what = 2;
        message.replyTo = replyMessenger;
        message.setData(bundle);
        // For example, a full buffer on attempts 0 and 1 followed by success on attempt 2 sends
        // once, after two 30 ms pauses. Three full buffers in a row give up with the latch still
        // closed, so waiting senders time out.
        int attempt = 0;
        boolean retry = true;
        // Retries up to three times while the transaction buffer is full.
        do {
            if(!retry || attempt >= 3) break;
            retry = false;
            try {
                remoteMessenger.send(message);
                connectedLatch.countDown();
            }catch(RemoteException e) {
                // The class check sends only a full buffer to the pause-and-retry path. Any other
                // remote failure is logged, leaves retry false and ends the loop.
                if(TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30L);
                    }catch(InterruptedException interrupted) {
                        if(flowFlag) {
                            Logger.warn(TAG,strings[1],e);
                        }
                    }
                }else {
                    Logger.warn(TAG,strings[1],e);
                }
            }

            attempt++;
        }while(!flowFlag);
    }

    final void onIdle() {}

    /**
     * Waits for registration before each attempt, so it can block the calling thread for up to ten
     * seconds per attempt. For example, if attempt 0 finds the service dead, the connection is
     * reset, and attempt 1 rebinds, waits for the new registration and sends.
     */
    final void sendMessage(Message message) {
        boolean flowFlag = Settings.flowFlag;
        boolean retry = true;
        // Retries up to three times while the transaction buffer is full or the service has died.
        for(int attempt = 0; retry && attempt < 3; attempt++) {
            retry = false;
            try {
                if(connectAndWait()) {
                    remoteMessenger.send(message);
                }else {
                    // A timeout drops the message without retrying, because retry stays false.
                    Logger.warn(TAG,"the service did not connect: message dropped");
                }
            }catch(DeadObjectException e) {
                resetConnection();
                retry = true;
            }catch(RemoteException e) {
                if(TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30L);
                    }catch(InterruptedException interrupted) {
                        if(flowFlag) {
                            Logger.warn(TAG,strings[8],e);
                        }
                    }
                }else {
                    Logger.warn(TAG,strings[8],e);
                }
            }catch(InterruptedException interrupted) {
                Logger.warn(TAG,strings[7],interrupted);
            }
            if(flowFlag) {
                break;
            }
        }

    }

    /**
     * Builds a code 1 message with the category, name, value, process id and params array. When
     * the settings object handles events locally, the message is handled on the caller's thread;
     * otherwise it is queued as a send task.
     */
    @Override
    public void sendValue(String category,String name,long value,Object params[]) {
        // The params are stored in the bundle as a Serializable, so they are checked before the
        // bundle is built.
        ApptimizeInternal.checkSerializable(params);
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString(strings[6],category);
        bundle.putString(strings[3],name);
        bundle.putLong(strings[5],value);
        bundle.putInt(strings[4],pid);
        bundle.putSerializable(strings[2],params);
        android.os.Message message = Message.obtain();
        message.what = 1;
        message.setData(bundle);
        if(settings.handlesLocally()) {
            settings.handleEvent(message);
            if(!Settings.flowFlag) {
                return;
            }
        }
        taskQueue.execute(new SendEventTask(this,message));
    }

    /**
     * Has the same shape as sendValue but uses code 3 and its own keys, and the local path goes
     * through handleEndEvent.
     */
    @Override
    public void sendBroadcast(String category,String name,long value,Object params[]) {
        ApptimizeInternal.checkSerializable(params);
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString(strings[9],category);
        bundle.putString(strings[11],name);
        bundle.putLong(strings[10],value);
        bundle.putInt(strings[12],pid);
        bundle.putSerializable(strings[13],params);
        android.os.Message message = Message.obtain();
        message.what = 3;
        message.setData(bundle);
        if(settings.handlesLocally()) {
            settings.handleEndEvent(message);
            if(!Settings.flowFlag) {
                return;
            }
        }
        taskQueue.execute(new SendEndEventTask(this,message));
    }

    @Override
    public void setListener(Lifecycle lifecycle) {
        listener = lifecycle;
    }

    /**
     * Code 4 carries the process id in arg1 and a reply messenger so the service can answer.
     * releaseLead sends code 5 without a reply messenger.
     */
    @Override
    public void requestLead() {
        Message message = Message.obtain();
        message.what = 4;
        message.arg1 = android.os.Process.myPid();
        message.replyTo = replyMessenger;
        taskQueue.execute(new SendStartEventsTask(this,message));
    }

    @Override
    public void releaseLead() {
        Message message = Message.obtain();
        message.what = 5;
        message.arg1 = android.os.Process.myPid();
        taskQueue.execute(new SendEndEventsTask(this,message));
    }

    /**
     * Because of the stopped flag, only the first call queues the code 6 message.
     */
    @Override
    public void stop() {
        if(!stopped) {
            stopped = true;
            Message message = Message.obtain();
            message.what = 6;
            taskQueue.execute(new SendStopTask(this,message));
        }
    }

    /**
     * Holding the store's lock, compares the version the reply expects with the local store's
     * version after a refresh. A mismatch replaces any pending check for that store with a
     * SyncCheckTask due in 2000 ms, and a match cancels and removes the pending check. For
     * example, replies expecting 5 and then 6 while the store stays at 4 leave only the second
     * check scheduled.
     */
    final void checkScheduledSync(Message message) {
        android.os.Bundle bundle = message.getData();
        String storeName = bundle.getString(strings[15]);
        long expected = bundle.getLong(strings[14]);
        SharedStore store = settings.getStore(storeName).getLock();
        synchronized(store) {
            store.refresh();
            long current = store.getVersion();
            if(expected != current) {
                Future future = pendingFutures.get(storeName);
                if(future != null) {
                    // Cancels without interrupting, so a check that is already running is allowed
                    // to finish.
                    future.cancel(false);
                }
                pendingFutures.put(storeName,SharedExecutors.scheduler.schedule(new SyncCheckTask(this,storeName,expected,current),2000L,TimeUnit.MILLISECONDS));
                if(!Settings.flowFlag) {
                    return;
                }
            }
            Future future = pendingFutures.get(storeName);
            if(future != null) {
                future.cancel(false);
                pendingFutures.remove(storeName);
            }
        }
    }

    /**
     * Applies the reply's event and params to the named store and compares the version that comes
     * back with the expected one. A mismatch is logged and dispatched as a sync-mismatch task,
     * except for the one event name taken from the table at index 17.
     */
    final void handleSyncResponse(Message message) {
        android.os.Bundle bundle = message.getData();
        String storeName = bundle.getString(strings[21]);
        String eventName = bundle.getString(strings[19]);
        long expected = bundle.getLong(strings[18]);
        Object params[] = (Object[]) bundle.getSerializable(strings[16]);
        long actual = settings.getStore(storeName).applyEvent(eventName,params);
        if(expected != actual && !strings[17].equals(eventName)) {
            Logger.info(TAG,String.format(strings[20],new Object[] {
                    eventName,storeName,Arrays.toString(params),Long.valueOf(expected),Long.valueOf(actual)
            }));
            dispatcher.dispatch(DispatchKind.SYNC_MISMATCH,new SyncMismatchTask(this,storeName,eventName,params,expected,actual));
        }
    }

    // Decodes the string table.
    static  {
        // Each outer pass turns the current encoded text into chars, and the inner loop XORs every
        // char with a key chosen by its position. When the inner loop reaches the end, the switch
        // stores the interned result at the current index and sets the next index and state.
        String decoded[] = new String[22];
        String encoded = "";
        int state = -1;
        String target[] = decoded;
        int index = 0;
        decode:
        do {
            String current = encoded;
            char chars[] = current.toCharArray();
            int length = chars.length;
            int pos = 0;
            do {
                if(length <= pos) {
                    String value = (new String(chars)).intern();
                    // The states run from -1 (the default case) to 20 and fill indices 0 to 21 in
                    // order. The last state publishes the array, sets TAG and leaves both loops.
                    switch(state) {
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            state = 0;
                            break;

                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            state = 1;
                            break;

                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            state = 2;
                            break;

                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            state = 3;
                            break;

                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            state = 4;
                            break;

                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            state = 5;
                            break;

                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            state = 6;
                            break;

                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            state = 7;
                            break;

                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            encoded = "";
                            state = 8;
                            break;

                        case 8:
                            target[index] = value;
                            target = decoded;
                            index = 10;
                            encoded = "";
                            state = 9;
                            break;

                        case 9:
                            target[index] = value;
                            target = decoded;
                            index = 11;
                            encoded = "";
                            state = 10;
                            break;

                        case 10:
                            target[index] = value;
                            target = decoded;
                            index = 12;
                            encoded = "";
                            state = 11;
                            break;

                        case 11:
                            target[index] = value;
                            target = decoded;
                            index = 13;
                            encoded = "";
                            state = 12;
                            break;

                        case 12:
                            target[index] = value;
                            target = decoded;
                            index = 14;
                            encoded = "";
                            state = 13;
                            break;

                        case 13:
                            target[index] = value;
                            target = decoded;
                            index = 15;
                            encoded = "";
                            state = 14;
                            break;

                        case 14:
                            target[index] = value;
                            target = decoded;
                            index = 16;
                            encoded = "";
                            state = 15;
                            break;

                        case 15:
                            target[index] = value;
                            target = decoded;
                            index = 17;
                            encoded = "";
                            state = 16;
                            break;

                        case 16:
                            target[index] = value;
                            target = decoded;
                            index = 18;
                            encoded = "";
                            state = 17;
                            break;

                        case 17:
                            target[index] = value;
                            target = decoded;
                            index = 19;
                            encoded = "";
                            state = 18;
                            break;

                        case 18:
                            target[index] = value;
                            target = decoded;
                            index = 20;
                            encoded = "";
                            state = 19;
                            break;

                        case 19:
                            target[index] = value;
                            target = decoded;
                            index = 21;
                            encoded = "";
                            state = 20;
                            break;

                        case 20:
                            target[index] = value;
                            strings = decoded;
                            TAG = ServiceClient.class.getSimpleName();
                            break decode;
                    }
                    break;
                }
                char ch = chars[pos];
                char key;
                // The key repeats every five characters, so position 7 uses the same key as
                // position 2.
                switch(pos % 5) {
                    default:
                        key = '}';
                        break;

                    case 1:
                        key = 'S';
                        break;

                    case 2:
                        key = 'G';
                        break;

                    case 3:
                        key = 'C';
                        break;

                    case 0:
                        key = '9';
                        break;
                }
                chars[pos] = (char)(ch ^ key);
                pos++;
            }while(true);
        }while(true);
    }
}
