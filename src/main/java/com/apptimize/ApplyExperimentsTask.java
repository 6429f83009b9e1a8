/*
 * Loads the stored experiment files, validates them and applies them through the experiment
 * manager, optionally scheduling a listener notification afterwards. The order is load, validate,
 * apply. On failed validation it logs and returns before anything is applied, so no notification
 * is scheduled either.
 */
package com.apptimize;

import java.util.List;

class ApplyExperimentsTask extends BaseRunnable {
    final ExperimentManager manager;
    final boolean applyImmediately;

    ApplyExperimentsTask(ExperimentManager manager, boolean applyImmediately) {
        this.manager = manager;
        this.applyImmediately = applyImmediately;
    }

    @Override public void run() {
        List files = manager.store.load();
        if (!manager.validator.validate(files)) {
            Logger.info(ExperimentManager.TAG, VALIDATION_FAILED_MESSAGE);
            return;
        }
        manager.applier.apply(files);

        // The scheduled NotifyListenersTask keeps a reference to this task, which it uses to reach
        // the manager's view binders and applier.
        if (applyImmediately) {
            manager.notifier.schedule(new NotifyListenersTask(this));
        }
    }

    private static final String VALIDATION_FAILED_MESSAGE = decode("");

    // Stored strings are XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // This check is required because the do-while below runs its body once before testing the
        // bound, so an empty array would fail at chars[0].
        if (chars.length == 0) {
            return "";
        }
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91; break;
                case 1:
                    key = 74; break;
                case 2:
                    key = 105; break;
                case 3:
                    key = 57; break;
                default:
                    key = 96; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        // Interning returns the canonical instance, so repeated decodes of equal text share one
        // string.
        return new String(chars).intern();
    }
}
