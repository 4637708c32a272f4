package com.melnovel.sbsvrlib;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * Grid thumbnails show one eye: the left half of the side-by-side picture.
 */
public class CropProcessor implements BitmapProcessor {
    @Override
    public Bitmap process(Bitmap bitmap) {
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
    }
}
