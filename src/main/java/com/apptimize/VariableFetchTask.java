/*
 * Runnable that looks up the stored value for the owner's attribute name through the core and
 * places it in a shared AtomicReference for the caller. If a guard accepts the verbose log call,
 * the run ends first and leaves the reference unchanged. With no core, or with flag set, it writes
 * a trace log.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariableFetchTask
extends BaseRunnable {

  final AttributeRequest owner;
  final AtomicReference returnValue;
  private static final String[] STRINGS;

  static {
    String[] encoded = { "", "" };
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i]);
    }
    STRINGS = decoded;
  }

  VariableFetchTask(AttributeRequest owner, AtomicReference returnValue) {
    this.owner = owner;
    this.returnValue = returnValue;
  }

  @Override
  public void run() {
    // Returns early only when a guard exists and its log call returns true.
    if (!(Apptimize.guard == null || !Apptimize.guard.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, STRINGS[1]))) {
      return;
    }

    if (Apptimize.core != null) {
      returnValue.set(Apptimize.core.getStoredValue(owner.attributeName));
      // With flag false a completed lookup returns here. With flag true the trace below is written
      // as well.
      if (!Apptimize.flag) {
        return;
      }
    }

    Logger.trace(Apptimize.logTag, STRINGS[0]);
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

  private static int mask(int index) {
    switch (index % 5) {
      case 0:
        return 108;
      case 1:
        return 42;
      case 2:
        return 117;
      case 3:
        return 91;
      default:
        return 87;
    }
  }

}
