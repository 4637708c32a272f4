/*
 * Reads a video file's dimensions, duration, rotation, bitrate and average frame time once, in the
 * constructor, and exposes them through getters; only the frame time can be changed afterwards,
 * via setFrametime.
 */
package com.melnovel.sbsvrlib;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class VideoMetadata {
    public static final String TAG = "VideoMetadata";

    private int width;
    private int height;
    private float aspectRatio;
    private long duration;
    private long frametime;
    private float rotation;
    private String rotationString;
    private String filepath;
    private int bitrate;

    public void setFrametime(long frametime) {
        this.frametime = frametime;
    }

    /**
     * Throws a plain Exception, after releasing the retriever, when the frame-time probe or
     * setDataSource fails; a missing or non-numeric width, height, duration or rotation makes the
     * parse calls throw straight out of the constructor instead.
     */
    public VideoMetadata(String fp) throws Exception {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            frametime = Utils.getAvgVideoFrametime(fp);
            metaRetriever.setDataSource(fp);
        } catch (IllegalArgumentException | IOException e) {
            metaRetriever.release();
            throw new Exception("Failed retrieving video metadata.");
        }

        String durationS = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String widthS = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String heightS = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        rotationString = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        rotation = Float.parseFloat(rotationString);
        // Stored in radians, so "90" becomes about 1.5708.
        rotation = (float) Math.toRadians(rotation);
        if (metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE) != null) {
            bitrate = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        } else {
            // Without a bitrate entry, the measured frame time is replaced by 33300, about 30
            // frames per second if read as microseconds per frame, and 8000000 is assumed for the
            // bitrate.
            frametime = 33300L; //~30fps
            bitrate = 8000000;
        }
        metaRetriever.release();

        width = Integer.parseInt(widthS);
        height = Integer.parseInt(heightS);
        // Float division, so 1920 by 1080 gives about 1.778; a height of 0 yields infinity rather
        // than an exception.
        aspectRatio = ((float) width) / height;
        duration = Long.parseLong(durationS);
        filepath = fp;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public float getRotation() {
        return rotation;
    }

    public long getFrametime() {
        return frametime;
    }

    public String getRotationString() {
        return rotationString;
    }

    public int getBitrate() {
        return bitrate;
    }

    public long getDuration() {
        return duration;
    }

    public String getFilepath() {
        return filepath;
    }

}
