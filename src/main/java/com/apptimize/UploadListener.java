package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Hands each image that the ImageCache loaded (null when the load failed) to its ImageLoader.
 */
class UploadListener {
    final ImageLoader imageLoader;

    UploadListener(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    void onBitmapLoaded(URI uri, Bitmap bitmap, int requestGeneration) {
        imageLoader.onBitmapLoaded(uri, bitmap, requestGeneration);
    }
}
