/*
 * Writes the edited side-by-side video to a file by drawing every decoded frame pair into an H.264
 * encoder on a HandlerThread made for each recording. startRecording builds a VideoEncoderCore
 * whose EGL context shares textures with the renderer, then builds SBSDisplay's quad and bars in
 * that context. setTextureIds and frameAvailable post the texture names and each frame's matrix
 * and timestamp. handleFrame then draws one SINGLE frame, swaps it into the encoder, reports
 * progress and lets the decoders move on. A check polled every 100 ms finishes the file once
 * mSpeedCallback.oneThreadsClosed() is true, and finish then calls encoderDone.
 */
package com.melnovel.sbsvrlib;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes the side-by-side video: each frame pair the renderer latches is drawn on the encoder's
 * own thread onto an H.264 encoder's input surface and muxed into the output file.
 */
public class TextureMovieEncoder extends SBSDisplay {
    private static final String TAG = "TextureMovieEncoder";
    /**
     * Period of the end check, in milliseconds.
     */
    private static final int END_CHECK_MS = 100;

    private final VideoMetadata meta;
    private final EncoderCallback callback;
    /**
     * Start and end as fractions of the duration. Either one null means progress is measured over
     * the whole video.
     */
    private Double[] trim = {null, null};

    private HandlerThread thread;
    private Handler handler;
    private VideoEncoderCore core;
    /**
     * volatile because the renderer thread reads it while the encoder thread clears it in finish.
     */
    private volatile boolean recording = false;

    public interface EncoderCallback {
        void encoderDone();

        void updateEncodingProgress(int percent);
    }

    /**
     * Settings for one recording. sharedContext is the renderer's EGL context, whose textures the
     * encoder context can then draw.
     */
    public static class EncoderConfig {
        final File outputFile;
        final int width;
        final int height;
        final int bitRate;
        final EGLContext sharedContext;

        public EncoderConfig(File outputFile, int width, int height, int bitRate, EGLContext sharedContext) {
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.sharedContext = sharedContext;
        }
    }

    public TextureMovieEncoder(VideoMetadata meta, EncoderCallback callback) {
        super(meta);
        this.meta = meta;
        this.callback = callback;
    }

    public void setTrim(Double[] trim) {
        this.trim = trim;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Starts the encoder thread; it ends the file by itself once playback has finished.
     */
    public void startRecording(final EncoderConfig config) {
        // Set before the thread starts, so frames posted straight away queue behind the setup
        // runnable.
        recording = true;
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Orientation hint 0: the edited frame is written as drawn.
                    core = new VideoEncoderCore(config, 0);
                } catch (IOException e) {
                    Log.e(TAG, "Could not start the encoder", e);
                    // finish runs with core still null, so it only ends the thread and calls
                    // encoderDone.
                    finish();
                    return;
                }
                createGlObjects();
                // The end check is first queued only after setup succeeds.
                handler.postDelayed(endCheck, END_CHECK_MS);
            }
        });
    }

    /**
     * Runs on the encoder thread, so finish never lands between two steps of handleFrame.
     */
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            if (mSpeedCallback.oneThreadsClosed()) {
                finish();
            } else {
                // Re-posts itself until the check passes. finish removes any pending copy.
                handler.postDelayed(this, END_CHECK_MS);
            }
        }
    };

    public void stopRecording() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    public void updateSharedContext(final EGLContext sharedContext) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The bars and quad belong to the context being replaced, so they are released
                // first. The core then rebuilds its EGL context around the new shared one, and the
                // objects are made again inside it.
                releaseResources();
                core.updateSharedContext(sharedContext);
                createGlObjects();
            }
        });
    }

    /**
     * Both ids are set on the encoder thread between frames, so no frame draws with one old id and
     * one new one.
     */
    public void setTextureIds(final int textureId1, final int textureId2) {
        if (!recording) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                mTextureId1 = textureId1;
                mTextureId2 = textureId2;
            }
        });
    }

    /**
     * Called on the renderer's thread for each new frame pair.
     */
    public void frameAvailable(SurfaceTexture st) {
        if (!recording) {
            return;
        }
        // Captured now because the SurfaceTexture may latch its next image before the post runs.
        final float[] transform = new float[16];
        st.getTransformMatrix(transform);
        final long timestampNs = st.getTimestamp();
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleFrame(transform, timestampNs);
            }
        });
    }

    /**
     * The quad and bars must be made while the encoder's context is current, so this runs only on
     * the encoder thread.
     */
    private void createGlObjects() {
        mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_SBS));
        createBars();
    }

    @Override
    public void releaseResources() {
        if (mFullScreen != null) {
            mFullScreen.release(true);
            mFullScreen = null;
        }
        super.releaseResources();
    }

    private void handleFrame(float[] transform, long timestampNs) {
        if (core == null) {
            return;
        }
        // Output already produced moves into the muxer before a new frame is added.
        core.drain(false);
        // drawSBSFrame reads mSTMatrix, so the copy taken when the frame arrived is put there
        // first.
        System.arraycopy(transform, 0, mSTMatrix, 0, mSTMatrix.length);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The file gets SINGLE mode, while the on-screen player draws DOUBLE.
        drawSBSFrame(Const.SBS.SBSFrameMode.SINGLE);
        core.swapBuffers(timestampNs);
        // Progress is taken from the first of the speed callback's timestamps.
        callback.updateEncodingProgress(getProgress(mSpeedCallback.getTimestamps()[0]));
        // let the decoders release the next frame pair
        mSpeedCallback.setCanRelease(true);
    }

    /**
     * Percent of the duration, or of the trim range when one is set, that lies before timeUs.
     */
    int getProgress(long timeUs) {
        // The duration times 1000 is the scale that timeUs is compared against.
        double durationUs = meta.getDuration() * 1000.0;
        double start = 0;
        double length = durationUs;
        if (trim[0] != null && trim[1] != null) {
            start = trim[0] * durationUs;
            length = (trim[1] - trim[0]) * durationUs;
        }
        // Example: duration 10,000 and trim {0.2, 0.7} give start 2,000,000 and length 5,000,000.
        // A timeUs of 4,500,000 then gives round(100 * 2,500,000 / 5,000,000) = 50. Times outside
        // the range are clamped to 0 or 100.
        int percent = (int) Math.round(100.0 * (timeUs - start) / length);
        return Math.max(0, Math.min(100, percent));
    }

    private void finish() {
        if (!recording) {
            return;
        }
        // Stops the poll so a pending check cannot call finish again.
        handler.removeCallbacks(endCheck);
        if (core != null) {
            // Ends the input and waits for the last buffer before the muxer stops, so the file
            // gets its final frames.
            core.drain(true);
            releaseResources();
            core.release();
            core = null;
        }
        recording = false;
        // quitSafely lets messages already due run first. Frames that run after this find core
        // null and do nothing.
        thread.quitSafely();
        // encoderDone is called on the encoder thread, including when setup failed.
        callback.encoderDone();
    }

    /**
     * The EGL context, H.264 encoder and muxer of one recording, used on the recording's own
     * thread. TextureCameraEncoder records through it as well.
     */
    static class VideoEncoderCore {
        private static final String MIME_TYPE = "video/avc";
        /**
         * 30 fps and one key frame per second are encoder targets. The actual frame times come
         * from the SurfaceTexture timestamps.
         */
        private static final int FRAME_RATE = 30;
        private static final int IFRAME_INTERVAL = 1;
        /**
         * Each wait for an output buffer lasts at most 10,000 microseconds, which is 10 ms.
         */
        private static final int TIMEOUT_USEC = 10000;
        /**
         * Attribute asking for a config that can render into a video encoder's surface, given by
         * number because EGL14 has no constant for it.
         */
        private static final int EGL_RECORDABLE_ANDROID = 0x3142;

        private final MediaCodec encoder;
        private final MediaMuxer muxer;
        private final Surface inputSurface;
        private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        /**
         * Set when the encoder first reports its output format, and -1 until then.
         */
        private int trackIndex = -1;
        private boolean muxerStarted = false;

        private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
        private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

        VideoEncoderCore(EncoderConfig config, int orientationHint) throws IOException {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, config.width, config.height);
            // COLOR_FormatSurface makes the encoder take its input from inputSurface instead of
            // filled buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be created after configure and before start.
            inputSurface = encoder.createInputSurface();
            encoder.start();

            muxer = new MediaMuxer(config.outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The hint must be set before the muxer starts, which happens in drain.
            muxer.setOrientationHint(orientationHint);

            // EGL is set up last and makes the new context current on the calling thread. Every
            // later call must then come from that thread.
            setupEgl(config.sharedContext);
        }

        private void setupEgl(EGLContext sharedContext) {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // version receives the major number at index 0 and the minor at index 1.
            EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
            int[] attribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Only the first matching config is requested and used.
            EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, configs.length, numConfigs, 0);
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            // Passing sharedContext lets this context sample the renderer's textures.
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext, contextAttribs, 0);
            // The window surface wraps inputSurface, so each swap hands a frame to the encoder.
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        }

        private void releaseEgl() {
            // The context is unbound before it and its surface are destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
        }

        /**
         * Used when the renderer's context is recreated. The encoder and muxer keep running
         * throughout.
         */
        void updateSharedContext(EGLContext sharedContext) {
            releaseEgl();
            setupEgl(sharedContext);
        }

        void swapBuffers(long timestampNs) {
            // Stamps the frame with the SurfaceTexture time in nanoseconds, which becomes its
            // sample time in the file.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestampNs);
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }

        /**
         * Moves what the encoder has produced into the muxer. With endOfStream the input is ended
         * first and this returns once the encoder has given out its last buffer.
         */
        void drain(boolean endOfStream) {
            if (endOfStream) {
                encoder.signalEndOfInputStream();
            }
            while (true) {
                // With endOfStream, the loop keeps waiting through TRY_AGAIN_LATER until the end
                // flag arrives. Without it, the loop stops at the first empty wait.
                int status = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        break;
                    }
                } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer can start only once it has the track format, which the encoder
                    // reports before its first data buffer.
                    trackIndex = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (status >= 0) {
                    ByteBuffer data = encoder.getOutputBuffers()[status];
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // the muxer got the codec config with the format
                        bufferInfo.size = 0;
                    }
                    // Data that arrives before the muxer started cannot be written and is dropped.
                    if (bufferInfo.size != 0 && muxerStarted) {
                        // position and limit bound exactly the encoded bytes inside the shared
                        // buffer.
                        data.position(bufferInfo.offset);
                        data.limit(bufferInfo.offset + bufferInfo.size);
                        muxer.writeSampleData(trackIndex, data, bufferInfo);
                    }
                    // Each output buffer goes back to the encoder whether or not it was written.
                    encoder.releaseOutputBuffer(status, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        }

        void release() {
            encoder.stop();
            encoder.release();
            // MediaMuxer.stop throws on a muxer that never started, so a recording that never got
            // a format skips it.
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            releaseEgl();
            if (inputSurface != null) {
                inputSurface.release();
            }
        }
    }
}
