package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * The kind of drawable properties, and the check of drawable values against the image source.
 */
final class DrawableKinds {
    static final PropertyKind DRAWABLE = PropertyKind.DRAWABLE;

    private DrawableKinds() {
    }

    /**
     * Accepts no drawable, a Drawable, or the URI of an image the source has loaded.
     */
    static PickerValidator typeOf(final ImageLoader source) {
        return new PickerValidator(Object.class) {
            @Override
            Object validate(Object value) throws ApptimizeException {
                if (value == null || value == JSONObject.NULL || value instanceof Drawable) {
                    return value;
                }
                if (source == null) {
                    throw new ApptimizeException("no image source for " + value);
                }
                try {
                    URI uri = new URI(value.toString());
                    synchronized (source) {
                        if (!source.drawableCache.containsKey(uri)) {
                            throw new ApptimizeException("image not loaded: " + uri);
                        }
                    }
                    return value;
                } catch (URISyntaxException e) {
                    throw new ApptimizeException("not an image URI: " + value);
                }
            }
        };
    }
}
