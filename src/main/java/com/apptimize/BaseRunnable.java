package com.apptimize;

/**
 * Base for the SDK's runnables.
 *
 * {@link #tag} gets a value from {@link TraceWriter#describeClass(Object)}
 * and is returned by {@link #getTag()}.
 */
public abstract class BaseRunnable
implements Runnable {

  public static int totalCount;
  public static int instanceCount;
  public static int flowCounter;

  public String getTag() {
    return tag;
  }

  String tag = TraceWriter.describeClass(this);

}
