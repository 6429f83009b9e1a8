package com.apptimize;

/**
 * Hands an {@link IdSetTask} for {@link #id} to {@link SdkThread}.
 */
final class IdRunnable
extends BaseRunnable {

  final String id;

  IdRunnable(String id) {
    this.id = id;
  }

  @Override
  public void run() {
    SdkThread.submit(new IdSetTask(this));
  }

}
