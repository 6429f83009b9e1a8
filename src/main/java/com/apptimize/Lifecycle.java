/*
 * Callback interface with start and stop hooks that return nothing.
 */
package com.apptimize;

public interface Lifecycle {
  void onStart();
  void onStop();
}
