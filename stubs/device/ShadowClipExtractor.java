/*
 * Stand-in for the phone's media extractor (the platform's native MP4 reader, which Robolectric
 * lacks), for runs under Robolectric. A clip is registered under its path: one video track of
 * evenly spaced samples, each holding its own index. Reading, advancing, sample times and seeking
 * behave as on a file whose every sample is a sync sample.
 */
package device;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaExtractor.class)
public class ShadowClipExtractor {
    private static final Map<String, Clip> clips = new ConcurrentHashMap<>();

    private Clip clip;
    private int sample = 0;

    private static class Clip {
        final MediaFormat format;
        final int frames;
        final long frameUs;

        Clip(MediaFormat format, int frames, long frameUs) {
            this.format = format;
            this.frames = frames;
            this.frameUs = frameUs;
        }
    }

    public static void addClip(String path, MediaFormat format, int frames, long frameUs) {
        clips.put(path, new Clip(format, frames, frameUs));
    }

    @Resetter
    public static void reset() {
        clips.clear();
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        clip = clips.get(path);
        if (clip == null) {
            throw new IOException("No clip at " + path);
        }
    }

    @Implementation
    protected int getTrackCount() {
        return 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return clip.format;
    }

    @Implementation
    protected void selectTrack(int index) {
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (sample >= clip.frames) {
            return -1;
        }
        buffer.putInt(offset, sample);
        return 4;
    }

    @Implementation
    protected boolean advance() {
        if (sample < clip.frames) {
            sample++;
        }
        return sample < clip.frames;
    }

    @Implementation
    protected long getSampleTime() {
        return sample < clip.frames ? sample * clip.frameUs : -1;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        sample = (int) Math.max(0, Math.min(clip.frames - 1, timeUs / clip.frameUs));
    }

    @Implementation
    protected void release() {
    }
}
