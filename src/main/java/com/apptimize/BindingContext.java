package com.apptimize;

/**
 * What the property registries need from the SDK: the image source that drawable properties read and write.
 */
class BindingContext {
    private final ImageLoader source;

    BindingContext(ImageLoader source) {
        this.source = source;
    }

    ImageLoader getSource() {
        return source;
    }
}
