package com.melnovel.sbsvrlib;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

import device.ShadowClipExtractor;

/**
 * Gives Robolectric a clip: a file on its external storage, what the extractor and the metadata
 * retriever read of it, and a decoder for it. Tests that play it run with
 * {@code @Config(shadows = ShadowClipExtractor.class)}.
 */
public final class Clips {
    public static final long FRAME_US = 33333;

    private Clips() {
    }

    public static String register(File file, int frames, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        file.createNewFile();
        String path = file.getAbsolutePath();
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        ShadowClipExtractor.addClip(path, format, frames, FRAME_US);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        long durationMs = frames * FRAME_US / 1000;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "4000000");
        return path;
    }
}
