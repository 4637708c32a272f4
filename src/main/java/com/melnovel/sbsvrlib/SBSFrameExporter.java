/*
 * Builds a side-by-side picture from two moments of one video and saves it to dstPath.
 * extractPicture reads the frame nearest each timestamp and crops both with the same rectangle
 * from cropRect. It then draws them into a bitmap twice as wide and saves that with
 * Utils.saveBitmap. Read failures, missing frames and a failed save all end as IOException. With
 * upscale, each half takes half the display size instead of the crop's size.
 */
package com.melnovel.sbsvrlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Writes one side-by-side JPEG from two frames of a video: the first frame on the left, the
 * second on the right.
 */
public class SBSFrameExporter {
    private static final String TAG = "SBSFrameExporter";

    private final String videoPath;
    private final String dstPath;
    private final long firstTimeUs;
    private final long secondTimeUs;
    private final boolean upscale;
    private final CropMode crop;
    private final Point displayDim;

    public SBSFrameExporter(String videoPath, String dstPath, long firstTimeUs, long secondTimeUs, boolean upscale, CropMode crop, Point displayDim) {
        this.videoPath = videoPath;
        this.dstPath = dstPath;
        this.firstTimeUs = firstTimeUs;
        this.secondTimeUs = secondTimeUs;
        this.upscale = upscale;
        this.crop = crop;
        this.displayDim = displayDim;
    }

    public void extractPicture() throws IOException {
        Bitmap first;
        Bitmap second;
        // release runs in finally, so the retriever is freed whether reading works or not.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            first = retriever.getFrameAtTime(firstTimeUs, MediaMetadataRetriever.OPTION_CLOSEST);
            second = retriever.getFrameAtTime(secondTimeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (RuntimeException e) {
            throw new IOException("Could not read frames of " + videoPath, e);
        } finally {
            retriever.release();
        }
        if (first == null || second == null) {
            throw new IOException("No frame at " + firstTimeUs + " or " + secondTimeUs + " us in " + videoPath);
        }

        // Both frames use the first frame's size, since they come from the same video.
        Rect src = cropRect(first.getWidth(), first.getHeight());
        // Example: upscaling to a 1920x1080 display gives 960x1080 halves and a 1920x1080 picture.
        // Without upscaling, a 1280x720 frame cropped to LEFT gives 640x720 halves.
        int viewW = upscale ? displayDim.x / 2 : src.width();
        int viewH = upscale ? displayDim.y : src.height();
        Bitmap sbs = Bitmap.createBitmap(viewW * 2, viewH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sbs);
        canvas.drawBitmap(first, src, new Rect(0, 0, viewW, viewH), null);
        canvas.drawBitmap(second, src, new Rect(viewW, 0, viewW * 2, viewH), null);

        // The bitmaps are recycled before the save result is checked, so they are freed on failure
        // too.
        boolean saved = Utils.saveBitmap(sbs, dstPath);
        first.recycle();
        second.recycle();
        sbs.recycle();
        if (!saved) {
            throw new IOException("Could not write " + dstPath);
        }
    }

    /**
     * The part of a frame each view keeps: a half of the width for LEFT, CENTER and RIGHT, three
     * quarters on that side for the half crops, the whole frame otherwise and when upscaled.
     */
    private Rect cropRect(int w, int h) {
        if (upscale || crop == null || crop.is(CropMode.Crop.NONE)) {
            return new Rect(0, 0, w, h);
        }
        // Example: with w = 1280, cropW is 960 for a half crop and 640 otherwise. RIGHT then
        // starts at 1280 - 640 = 640, and CENTER at (1280 - 640) / 2 = 320.
        int cropW = crop.isHalfCrop() ? w * 3 / 4 : w / 2;
        int left = crop.isLeft() ? 0 : crop.isRight() ? w - cropW : (w - cropW) / 2;
        return new Rect(left, 0, left + cropW, h);
    }
}
