/*
 * Picasso transformation that scales a bitmap so its shorter side equals maxSize, keeps the aspect
 * ratio, and recycles the source when a new bitmap was made.
 */
package com.lanroto.qave.common;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class BitmapResize implements Transformation {

    private int maxSize;

    public BitmapResize(int maxSize) {
        this.maxSize = maxSize;
    }

    public Bitmap transform(Bitmap source) {
        int targetWidth, targetHeight;
        // Example: a 400x800 source with maxSize 200 gives 200x400; a square or landscape source
        // fixes the height instead.
        if (source.getWidth() < source.getHeight()) {
            targetWidth = maxSize;
            targetHeight = (int) (targetWidth * ((double) source.getHeight() / (double) source.getWidth()));
        } else {
            targetHeight = maxSize;
            targetWidth = (int) (targetHeight * ((double) source.getWidth() / (double) source.getHeight()));
        }
        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
        if (result != source) {
            // Same bitmap is returned if sizes are the same
            source.recycle();
        }
        return result;
    }

    /**
     * Picasso uses this as the cache key, so it must change whenever maxSize does.
     */
    public String key() {
        return "size(" + maxSize + ")";
    }
}
