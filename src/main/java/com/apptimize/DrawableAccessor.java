/*
 * Wraps another PickerBinding so a drawable property reads and writes as image URIs, translating
 * through the ImageLoader's two maps (drawable to URI, URI to drawable).
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A drawable property seen through the image source: an image the source loaded reads as its URI, and a URI
 * writes the source's image; other drawables pass as they are.
 */
class DrawableAccessor extends PickerBinding {
    private final ImageLoader source;

    DrawableAccessor(ImageLoader source, PickerBinding accessor) {
        super(accessor);
        this.source = source;
    }

    @Override
    Object get(View view) throws ApptimizeException {
        // Only a Drawable the source has mapped becomes a URI string; any other value, or an
        // unmapped drawable, returns unchanged.
        Object value = super.get(view);
        if (value instanceof Drawable && source != null) {
            URI uri;
            // The source's maps are read under the source's own lock, the same lock DrawableKinds
            // takes when it checks a URI.
            synchronized (source) {
                uri = source.uriByDrawable.get(value);
            }
            if (uri != null) {
                return uri.toString();
            }
        }
        return value;
    }

    @Override
    void set(View view, Object value) throws ApptimizeException {
        // Null and Drawable values bypass the image source and go straight to the wrapped binding.
        if (value == null || value instanceof Drawable) {
            super.set(view, value);
            return;
        }
        if (source == null) {
            throw new ApptimizeException("no image source for " + value);
        }
        Drawable drawable;
        try {
            // A string that does not parse as a URI fails here, so it never reaches the cache
            // lookup.
            URI uri = new URI(value.toString());
            synchronized (source) {
                drawable = source.drawableCache.get(uri);
            }
        } catch (URISyntaxException e) {
            throw new ApptimizeException("not an image URI: " + value);
        }
        // A well-formed URI whose image is not in the cache is an error rather than clearing the
        // property.
        if (drawable == null) {
            throw new ApptimizeException("image not loaded: " + value);
        }
        super.set(view, drawable);
    }
}
