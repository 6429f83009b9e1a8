package com.apptimize;

/**
 * Hands an {@link IdSetTask} for {@link #id} to {@link Dispatcher2}.
 */
final class IdRunnable
extends BaseRunnable {

  final String id;

  IdRunnable(String id) {
    this.id = id;
  }

  @Override
  public void run() {
    Dispatcher2.submit(new IdSetTask(this));
  }

}
