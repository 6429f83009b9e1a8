/*
 * Runnable that resolves the owner's variable, has the tracker send variables, and then publishes
 * the result in a shared AtomicReference for the caller.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariableGetTask
extends BaseRunnable {

  final VariableRequest owner;
  final AtomicReference returnValue;
  private static final String message;

  static {
    message = decode("");
  }

  VariableGetTask(VariableRequest owner, AtomicReference returnValue) {
    this.owner = owner;
    this.returnValue = returnValue;
  }

  @Override
  public void run() {
    // When a guard exists and accepts the verbose log, the unresolved variable is stored as is and
    // no variables are sent.
    if (!(Apptimize.guard == null || !Apptimize.guard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, message))) {
      returnValue.set(owner.apptimizeVar);
      return;
    }

    ApptimizeVar declared = VariableResolver.resolve(owner.apptimizeVar);
    if (Apptimize.core != null) {
      EventDispatcher eventDispatcher = Apptimize.core.getTracker();
      // A missing core or tracker only skips the send; the resolved value is still stored.
      if (eventDispatcher != null) {
        eventDispatcher.sendVariables();
      }
    }
    // The reference is set only after any sendVariables call has returned.
    returnValue.set(declared);
  }

  // XORs each character with a repeating five-value mask.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    if (chars.length == 0) return "";
    int i = 0;
    do {
      chars[i] ^= mask(i);
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  /**
   * Picks the XOR value by index modulo five, so index 8 uses 44.
   */
  private static int mask(int index) {
    switch (index % 5) {
      case 0:
        return 96;
      case 1:
        return 32;
      case 2:
        return 100;
      case 3:
        return 44;
      default:
        return 65;
    }
  }
}
