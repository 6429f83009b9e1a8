/*
 * Installs method hooks on ViewGroup at construction, routing the hooked calls to one NodeUpdater
 * bound to this patcher, with method names taken from a statically decoded table. installHooks
 * does nothing when hooking isn't available. Below API M it hooks two View-taking methods and
 * stops there unless BindingFactory.hookAllOnLegacy is set; on M and above, or with that flag on,
 * it hooks two more. A missing method is logged and ends the installation, and
 * Constants.finishHooking runs on every path once the try block starts.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class ViewGroupPatcher {
    private static final String[] reflectionNames;
    static {
        reflectionNames = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
    }

    // XOR-decodes an obfuscated string with a five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) {
            return "";
        }
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0: key = 66; break;
                case 1: key = 18; break;
                case 2: key = 42; break;
                case 3: key = 20; break;
                default: key = 80; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    static final String simpleName;
    static { simpleName = ViewGroupPatcher.class.getSimpleName(); }

    BindingState state;
    BindingFactory config;

    public ViewGroupPatcher(BindingFactory config) {
        this.config = config;
        state = config.getState();
        // Runs last, after config and state are assigned, so a hook firing through this patcher
        // finds both fields set.
        installHooks();
    }

    private void installHooks() {
        if (!Constants.isHookingAvailable()) return;

        try {
            NodeUpdater hook = new NodeUpdater(this, null);

            // older platforms get two additional hooks first
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Constants.hookMethod(ViewGroup.class.getDeclaredMethod(reflectionNames[0], View.class), hook);
                Constants.hookMethod(ViewGroup.class.getDeclaredMethod(reflectionNames[3], View.class), hook);

                // This early return still passes through the finally block, so finishHooking is
                // called.
                if (!BindingFactory.hookAllOnLegacy) return;
            }
            Constants.hookMethod(ViewGroup.class.getDeclaredMethod(reflectionNames[1], View.class), hook);
            Constants.hookMethod(ViewGroup.class.getDeclaredMethod(reflectionNames[2], View.class), hook);
        } catch (NoSuchMethodException e) {
            Logger.warn(simpleName, reflectionNames[4], e);
            return;
        } finally {
            Constants.finishHooking();
        }
    }
}
