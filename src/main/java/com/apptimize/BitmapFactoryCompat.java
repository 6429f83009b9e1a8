/*
 * Forwards bitmap creation with display metrics to Bitmap.createBitmap, suppressing the lint
 * warning about that call's API level.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

class BitmapFactoryCompat {

    @SuppressLint("NewApi")
    public static Bitmap createBitmap(DisplayMetrics metrics, int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(metrics, width, height, config);
    }

}
