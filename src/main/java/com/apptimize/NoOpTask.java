/*
 * Task whose run does nothing. It only holds an image loader reference.
 */
package com.apptimize;

class NoOpTask extends BaseRunnable {
    final ImageLoader imageLoader;

    NoOpTask(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override public void run() {
    }
}
