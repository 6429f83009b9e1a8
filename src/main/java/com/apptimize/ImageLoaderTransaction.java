package com.apptimize;

/**
 * A session on an ImageLoader, as {@link ImageLoader#createSession()} hands it out.
 */
class ImageLoaderTransaction {
    final ImageLoader imageLoader;

    ImageLoaderTransaction(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }
}
