/*
 * Records camera frames into a video file on a HandlerThread made for each recording.
 * startRecording creates the thread and, on it, a VideoEncoderCore whose EGL context shares
 * textures with the caller's, plus a quad program in that context. frameAvailable copies the
 * frame's matrix and timestamp, then posts a draw of the shared camera texture followed by a
 * buffer swap. All encoder and GL work runs on the recording thread in posting order. finish
 * drains and releases everything, ends the thread and tells the camera handler whether the clip
 * was kept or deleted.
 */
package com.melnovel.sbsvrlib;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records the camera texture into a video file on its own thread, through the encoder plumbing of
 * TextureMovieEncoder.
 */
public class TextureCameraEncoder {
    private static final String TAG = "TextureCameraEncoder";
    private static final float[] NO_SHIFT = {0f, 0f};
    private static final float[] FULL_SCALE = {1f, 1f};

    private HandlerThread thread;
    private Handler handler;
    private TextureMovieEncoder.VideoEncoderCore core;
    private FullFrameRect fullScreen;
    private int textureId;
    private File outputFile;
    private CameraCaptureActivity.CameraHandler cameraHandler;
    /**
     * volatile because the renderer thread reads it while the recording thread clears it in
     * finish.
     */
    private volatile boolean recording = false;

    public boolean isRecording() {
        return recording;
    }

    /**
     * rotation (0, 90, 180 or 270) goes into the clip as its rotation hint. The camera handler
     * hears when the clip is finished or thrown away.
     */
    public void startRecording(final TextureMovieEncoder.EncoderConfig config, final int rotation, CameraCaptureActivity.CameraHandler cameraHandler) {
        // Set at once so frameAvailable starts posting. The setup runnable is posted first, so it
        // runs before any of those frames.
        recording = true;
        outputFile = config.outputFile;
        this.cameraHandler = cameraHandler;
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    core = new TextureMovieEncoder.VideoEncoderCore(config, rotation);
                    fullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_SBS));
                } catch (IOException e) {
                    Log.e(TAG, "Could not start the encoder", e);
                    // On failure core stays null, so finish skips the release and reports a
                    // cancel, deleting the file.
                    finish(true);
                }
            }
        });
    }

    /**
     * With cancel the clip is thrown away.
     */
    public void stopRecording(final boolean cancel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                finish(cancel);
            }
        });
    }

    public void updateSharedContext(final EGLContext sharedContext) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The old program belongs to the context about to be destroyed. release(false)
                // only drops the reference, and a new program is built in the new context.
                fullScreen.release(false);
                core.updateSharedContext(sharedContext);
                fullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_SBS));
            }
        });
    }

    public void setTextureId(int id) {
        textureId = id;
    }

    /**
     * Called on the renderer's thread for each camera frame while recording.
     */
    public void frameAvailable(SurfaceTexture st) {
        if (!recording) {
            return;
        }
        // The matrix and timestamp are copied now, on the renderer's thread, because the
        // SurfaceTexture may latch a newer image before the post runs.
        final float[] transform = new float[16];
        st.getTransformMatrix(transform);
        final long timestampNs = st.getTimestamp();
        // The id is captured so a later setTextureId does not change a frame already queued.
        final int id = textureId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (core == null) {
                    return;
                }
                // Draining before each frame keeps encoded output flowing into the muxer while
                // recording.
                core.drain(false);
                fullScreen.drawFrame(id, transform, NO_SHIFT, NO_SHIFT, FULL_SCALE, 0.0);
                // The SurfaceTexture timestamp becomes the frame's presentation time in the file.
                core.swapBuffers(timestampNs);
            }
        });
    }

    private void finish(boolean cancel) {
        // Guards against a second finish, such as a stop posted after a failed start already
        // finished.
        if (!recording) {
            return;
        }
        if (core != null) {
            // drain(true) ends the input and waits for the last buffer, so the file is complete
            // before the muxer stops.
            core.drain(true);
            fullScreen.release(true);
            core.release();
            core = null;
        }
        recording = false;
        // quitSafely lets messages already due run first. Frames that run after this find core
        // null and return.
        thread.quitSafely();
        if (cancel) {
            outputFile.delete();
            cameraHandler.sendEmptyMessage(CameraCaptureActivity.CameraHandler.MSG_CANCEL);
        } else {
            cameraHandler.sendEmptyMessage(CameraCaptureActivity.CameraHandler.MSG_READY_TO_FINNISH);
        }
    }
}
