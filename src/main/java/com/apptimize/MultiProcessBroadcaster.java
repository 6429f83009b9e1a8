/*
 * Acts as a hub that other app processes register with through a Messenger, and relays messages
 * among them. Registration records the process's pid and reply Messenger, acknowledges it, and
 * then replays either a pause notice or each bundle last broadcast per key. Broadcasts and
 * experiment-change notices go to registered Messengers after processes that ActivityManager no
 * longer reports as running are dropped. Value-change messages record which pids touched each
 * experiment, so a change notice can skip a sole subscriber and a mismatch with the local store
 * gets reported. The hub also grants one leadership slot and sends code 5 to peers on shutdown.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MultiProcessBroadcaster extends ServiceMessageHandler {
    static final String tag;
    /**
     * This process's pid, used to skip sending change notices back to itself and to tell value
     * changes from other processes apart.
     */
    private final int processId;
    final Settings settings;
    private final Context context;
    private final Dispatcher dispatcher;
    /**
     * Pids seen by onRegister; pruning removes a pid from here and from messengers together.
     */
    private Set<Integer> knownPids;
    /**
     * Reply Messenger per registered pid; registering again with the same pid replaces the old
     * one.
     */
    private Map<Integer, Messenger> messengers;
    /**
     * For each experiment, the pids that reported value changes since the last broadcastChange,
     * which clears the set.
     */
    private Map<String, Set<Integer>> subscribers;
    /**
     * Latest broadcast bundle per prefix-plus-suffix key, replayed to each new registrant.
     */
    private Map<String, Bundle> lastBundles;
    private Messenger localMessenger;
    private LocalBroadcaster localHandler;
    /**
     * Set by shutdown and never cleared here; processes that register afterwards are told about
     * it.
     */
    private boolean paused;
    /**
     * Holder of the leadership slot, or 0 when the slot is free.
     */
    private int leaderId;
    private static final String[] strings;

    public MultiProcessBroadcaster(Settings settings, Context context, Dispatcher dispatcher) {
        this.knownPids = new HashSet<Integer>();
        this.messengers = new HashMap<Integer, Messenger>();
        this.lastBundles = new HashMap<String, Bundle>();
        this.localMessenger = null;
        this.paused = false;
        this.subscribers = new HashMap<String, Set<Integer>>();
        this.leaderId = 0;
        this.settings = settings;
        this.context = context;
        this.dispatcher = dispatcher;
        this.processId = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        // Created lazily on first call and bound to the LocalBroadcaster singleton's looper, so
        // incoming messages are handled on that looper's thread.
        if(this.localMessenger == null) {
            this.localHandler = LocalBroadcaster.getInstance();
            this.localMessenger = new Messenger(new MessageHandler(this, this.localHandler.getLooper()));
        }

        return this.localMessenger;
    }

    private Set<Integer> getSubscribers(String expName) {
        // Creates an empty set on first use, so callers can add to or clear the result directly;
        // isSoleSubscriber therefore also creates entries.
        if(!this.subscribers.containsKey(expName)) {
            this.subscribers.put(expName, new HashSet());
        }

        return this.subscribers.get(expName);
    }

    // Retries up to three times while the transaction is too large.
    private void sendSafely(Messenger messenger, Message message) {
        boolean shortCircuit = Settings.shortCircuit;
        boolean hadException = true;

        int tries;
        // Each attempt sends a fresh copy from Message.obtain, leaving the caller's message
        // untouched for other targets. Only TransactionTooLargeException leads to another try,
        // after a 30 ms pause; other RemoteExceptions are logged and end the loop. Three too-large
        // failures in a row mean three sends and 90 ms of sleeping, after which the loop gives up
        // without a log entry.
        for(tries = 0; hadException && tries < 3; ++tries) {
            hadException = false;

            try {
                messenger.send(Message.obtain(message));
            } catch (RemoteException ex) {
                if(TransactionTooLargeException.class.isAssignableFrom(ex.getClass())) {
                    hadException = true;

                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException ie) {
                        if(shortCircuit) {
                            Logger.error(tag, strings[9], ex);
                        }
                    }
                } else {
                    Logger.error(tag, strings[9], ex);
                }
            }

            // When Settings.shortCircuit is set, only one attempt is made.
            if(shortCircuit) {
                return;
            }
        }

    }

    /**
     * Acknowledges the registrant with code 4. Then it either reports the paused state with code 5
     * and stops, or replays each stored bundle with code 2 so a late process catches up on every
     * key.
     */
    public void onRegister(Message msg) {
        boolean shortCircuit = Settings.shortCircuit;
        int pid = msg.getData().getInt(strings[8]);
        this.knownPids.add(Integer.valueOf(pid));
        this.messengers.put(Integer.valueOf(pid), msg.replyTo);
        Message holder = Message.obtain();
        holder.what = 4;
        this.sendSafely(msg.replyTo, holder);
        Message leaderMessage;
        if(this.paused) {
            leaderMessage = Message.obtain();
            leaderMessage.what = 5;
            this.sendSafely(msg.replyTo, leaderMessage);
            if(!shortCircuit) {
                return;
            }
        }

        Iterator bundleIterator = this.lastBundles.entrySet().iterator();

        while(bundleIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)bundleIterator.next();
            leaderMessage = Message.obtain();
            leaderMessage.what = 2;
            leaderMessage.setData((Bundle)entry.getValue());
            this.sendSafely(msg.replyTo, leaderMessage);
            if(shortCircuit) {
                return;
            }
        }

    }

    @Override
    public void onValueChanged(Message msg) {
        // A change from another process is applied to the local store. If that process is the only
        // subscriber so far and the store's resulting value differs from the sender's, a mismatch
        // is logged and dispatched. For example, if the sender reports 7, local applyEvent yields
        // 6, and this is the first report for the experiment, a SYNC_MISMATCH task is dispatched.
        // The store's lock is refreshed in every case, including changes from this process.
        Bundle data = msg.getData();
        String expName = data.getString(strings[7]);
        String varName = data.getString(strings[5]);
        long newValue = data.getLong(strings[4]);
        Object[] args = (Object[])data.getSerializable(strings[6]);
        SharedStore store = this.settings.getStore(expName);
        int pid = data.getInt(strings[3]);
        this.getSubscribers(expName).add(Integer.valueOf(pid));
        if(pid != this.processId) {
            long curValue = store.applyEvent(varName, args);
            if(this.getSubscribers(expName).size() == 1 && newValue != curValue) {
                // Adding itself makes the set size two, so later changes before the next
                // broadcastChange don't report again, and the sender is no longer skipped as a
                // sole subscriber.
                this.getSubscribers(expName).add(Integer.valueOf(this.processId));
                Logger.warn(tag, String.format(strings[2], new Object[]{varName, expName, Arrays.toString(args), Long.valueOf(newValue), Long.valueOf(curValue)}));
                this.dispatcher.dispatch(DispatchKind.SYNC_MISMATCH, new SyncMismatchTask(this, expName, varName, args, newValue, curValue));
            }
        }

        store.getLock().refresh();
    }

    @Override
    public void onBroadcast(Message msg) {
        boolean shortCircuit = Settings.shortCircuit;
        Message out = Message.obtain(msg);
        out.what = 2;
        this.pruneDeadProcesses();
        Iterator messengerIterator = this.messengers.entrySet().iterator();

        while(messengerIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)messengerIterator.next();
            Messenger target = (Messenger)entry.getValue();
            this.sendSafely(target, out);
            if(shortCircuit) {
                break;
            }
        }

        Bundle incoming = msg.getData();
        String suffix = incoming.getString(strings[13]);
        String prefix = incoming.getString(strings[12]);
        String key = prefix + "" + suffix;
        this.lastBundles.put(key, incoming);
    }

    /**
     * Grants the slot when it is free (0) or already held by the id in arg1, replying arg1=1; any
     * other holder makes the reply arg1=0. For example, with the slot at 0, a request from 42 sets
     * the slot to 42 and gets 1; a following request from 57 gets 0.
     */
    final void onElect(Message msg) {
        Message msgOut = Message.obtain();
        msgOut.what = 3;
        msgOut.arg1 = 0;
        if(this.leaderId == msg.arg1 || this.leaderId == 0) {
            this.leaderId = msg.arg1;
            msgOut.arg1 = 1;
        }

        this.sendSafely(msg.replyTo, msgOut);
    }

    /**
     * Only the current holder can free the slot; a release from any other id is ignored.
     */
    final void onLeaderRelease(Message msg) {
        if(this.leaderId == msg.arg1) {
            this.leaderId = 0;
        }

    }

    /**
     * Only the first call acts: it sets paused and sends code 5 to each registered process, and
     * onRegister sends the same code to processes that register afterwards.
     */
    final void shutdown() {
        boolean shortCircuit = Settings.shortCircuit;
        if(!this.paused) {
            this.paused = true;
            Message message = Message.obtain();
            message.what = 5;
            Iterator messengerIterator = this.messengers.entrySet().iterator();

            while(messengerIterator.hasNext()) {
                Map.Entry entry = (Map.Entry)messengerIterator.next();
                this.sendSafely((Messenger)entry.getValue(), message);
                if(shortCircuit) {
                    break;
                }
            }
        }

    }

    /**
     * Collects the pids of running app processes from ActivityManager and removes each known pid
     * not among them from both knownPids and messengers. Removal goes through the iterator, so
     * deleting during the loop is allowed. If the list can't be obtained, a warning is logged and
     * nothing is removed.
     */
    private void pruneDeadProcesses() {
        boolean shortCircuit = Settings.shortCircuit;
        ActivityManager activityManager = (ActivityManager)this.context.getSystemService(strings[0]);
        List processes = activityManager == null ? null : activityManager.getRunningAppProcesses();
        if(processes == null) {
            Logger.warn(tag, strings[1]);
        } else {
            Set livePids = new HashSet();
            Iterator processIterator = processes.iterator();

            while(processIterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo process = (ActivityManager.RunningAppProcessInfo)processIterator.next();
                livePids.add(Integer.valueOf(process.pid));
                if(shortCircuit) {
                    break;
                }
            }

            Iterator pidIterator = this.knownPids.iterator();

            while(pidIterator.hasNext()) {
                Integer knownPid = (Integer)pidIterator.next();
                if(!livePids.contains(knownPid)) {
                    pidIterator.remove();
                    this.messengers.remove(knownPid);
                }

                if(shortCircuit) {
                    break;
                }
            }

        }
    }

    /**
     * True only if pid is the one and only subscriber; for example, {42} with pid 42 gives true,
     * while {42, 57} or an empty set gives false.
     */
    private boolean isSoleSubscriber(int pid, String expName) {
        return this.getSubscribers(expName).size() == 1 && this.getSubscribers(expName).contains(Integer.valueOf(pid));
    }

    @Override
    public void broadcastChange(String experimentName, long version) {
        boolean shortCircuit = Settings.shortCircuit;
        this.pruneDeadProcesses();
        Bundle data = new Bundle();
        data.putString(strings[11], experimentName);
        data.putLong(strings[10], version);
        Message message = Message.obtain();
        message.what = 1;
        message.setData(data);
        Iterator messengerIterator = this.messengers.entrySet().iterator();

        while(messengerIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)messengerIterator.next();
            Messenger target = (Messenger)entry.getValue();
            if(((Integer)entry.getKey()).equals(Integer.valueOf(this.processId)) && !shortCircuit
                    || this.isSoleSubscriber(((Integer)entry.getKey()).intValue(), experimentName) && !shortCircuit) {
                continue;
            }

            this.sendSafely(target, message);
            if(shortCircuit) {
                break;
            }
        }

        this.getSubscribers(experimentName).clear();
    }

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Each character is XORed with a key cycled by position modulo 5, and each result is
        // interned so equal texts share one instance.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int key;
                switch(position % 5) {
                    case 0:
                        key = 14;
                        break;
                    case 1:
                        key = 60;
                        break;
                    case 2:
                        key = 112;
                        break;
                    case 3:
                        key = 113;
                        break;
                    default:
                        key = 68;
                }

                chars[position] = (char)(chars[position] ^ key);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }

        strings = decoded;
        tag = MultiProcessBroadcaster.class.getSimpleName();
    }
}
