/*
 * Runnable that reads the primary clip through the owner's context and stores it in the owner's
 * shared clipRef. It writes a trace log when the service is absent or access throws
 * SecurityException.
 */
package com.apptimize;

import android.content.ClipboardManager;
import android.os.Looper;

class ClipboardReader
extends BaseRunnable {

  final ClipboardThread owner;
  private static final String[] STRINGS;

  static {
    String[] encoded = { "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i]);
    }
    STRINGS = decoded;
  }

  ClipboardReader(ClipboardThread owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Gives this thread a Looper before fetching the service. Looper.prepare throws if the thread
    // already has one, so this must run on a thread without a Looper.
    Looper.prepare();
    try {
      ClipboardManager clipboardManager = (ClipboardManager)owner.ctx.getSystemService(STRINGS[2]);
      if (clipboardManager != null) {
        // The clip goes into the owner's shared reference, so another thread can read it after
        // this run ends.
        owner.clipRef.set(clipboardManager.getPrimaryClip());
      } else {
        Logger.trace(DeviceAppUtils.logTag, STRINGS[1]);
      }
    } catch (SecurityException _e) {
      Logger.trace(DeviceAppUtils.logTag, STRINGS[0]);
    }
  }

  // XORs each character with a repeating five-value mask.
  private static String decode(String encoded) {
    // XORs each character with the value mask gives for its position, and interns the result.
    char[] chars = encoded.toCharArray();
    int i = 0;
    if (chars.length == 0) {
      return "";
    }
    do {
      chars[i] ^= mask(i);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  /**
   * Picks the XOR value by index modulo five, so index 7 uses 52.
   */
  private static int mask(int index) {
    switch (index % 5) {
      case 0:
        return 53;
      case 1:
        return 25;
      case 2:
        return 52;
      case 3:
        return 44;
      default:
        return 62;
    }
  }

}
