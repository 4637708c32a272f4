/*
 * Renders video frames on the GLSurfaceView thread and feeds them to a TextureMovieEncoder that
 * can record them. onSurfaceCreated creates the two video textures through the SBSDisplay base and
 * sends both SurfaceTextures to the video handler as MSG_SET_SURFACE_TEXTURE. Each onDrawFrame
 * then applies any pending recording change, latches both textures and hands them to the encoder.
 * Recording requests from other threads only set a flag; the actual start, resume or stop happens
 * on the next frame, where the GL context is current.
 */
package com.melnovel.sbsvrlib;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoSurfaceRenderer extends SBSDisplay implements GLSurfaceView.Renderer {
    private static final String TAG = "VideoSurfaceRenderer";
    private static final boolean VERBOSE = false;
    private int bitrate;
    private boolean mIncomingSizeUpdated;
    private boolean released = false;

    private SBSActivity.VideoHandler mVideoHandler;
    private File mOutputFile;
    private TextureMovieEncoder mVideoEncoder;

    private boolean mRecordingEnabled;
    /**
     * Set to -1 until onSurfaceCreated replaces it; handleRecordingState throws on any value other
     * than the three constants, so it must not run before a surface exists.
     */
    private int mRecordingStatus;
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;

    public VideoSurfaceRenderer(SBSActivity.VideoHandler videoHandler,
                                TextureMovieEncoder movieEncoder, File outputFile, SpeedControlCallbackSBS speedCallback, VideoMetadata meta) {
        super(meta);
        mVideoHandler = videoHandler;
        mVideoEncoder = movieEncoder;
        mVideoEncoder.setmSpeedCallback(speedCallback);
        mOutputFile = outputFile;
        // The encoder receives the aspect ratio and speed callback here, before any recording can
        // start.
        mVideoEncoder.setAspectRatio(meta.getAspectRatio());
        bitrate = meta.getBitrate();
        mRecordingStatus = -1;
        mRecordingEnabled = false;
        mSpeedCallback = speedCallback;
    }

    /**
     * Notifies the renderer thread that the activity is pausing.
     */
    public void notifyPausing() {
        // Once released is set, onDrawFrame returns before touching the textures or the encoder.
        releaseResources();
        released = true;
    }

    /**
     * Notifies the renderer that we want to stop or start recording.
     */
    public void changeRecordingState(boolean isRecording) {
        Log.d(TAG, "changeRecordingState: was " + mRecordingEnabled + " now " + isRecording);
        // Only records the request; handleRecordingState acts on it at the next frame on the GL
        // thread.
        mRecordingEnabled = isRecording;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");

        // If the encoder is still recording from before the surface was recreated, RESUMED makes
        // the next frame hand it the new EGL context instead of starting a new recording.
        mRecordingEnabled = mVideoEncoder.isRecording();
        if (mRecordingEnabled) {
            mRecordingStatus = RECORDING_RESUMED;
        } else {
            mRecordingStatus = RECORDING_OFF;
        }

        createBars();
        createVideoTextures();

        // Hand the surface textures to the video handler.
        SurfaceTexture[] surfaceTextures = {mSurfaceTexture1, mSurfaceTexture2};
        mVideoHandler.sendMessage(mVideoHandler.obtainMessage(SBSActivity.VideoHandler.MSG_SET_SURFACE_TEXTURE, surfaceTextures));
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        Log.d(TAG, "onSurfaceChanged " + width + "x" + height);
    }

    /**
     * Needs the GL context current because eglGetCurrentContext is shared with the encoder.
     * Transitions: OFF to ON starts recording with the incoming size and the file's bitrate,
     * RESUMED to ON updates the shared context, and ON or RESUMED to OFF stops.
     */
    public void handleRecordingState() {
        if (mRecordingEnabled) {
            switch (mRecordingStatus) {
                case RECORDING_OFF:
                    Log.d(TAG, "START recording");
                    // start recording
                    mVideoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(
                            mOutputFile, mIncomingWidth, mIncomingHeight, bitrate, EGL14.eglGetCurrentContext()));
                    mRecordingStatus = RECORDING_ON;
                    break;
                case RECORDING_RESUMED:
                    Log.d(TAG, "RESUME recording");
                    mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                    mRecordingStatus = RECORDING_ON;
                    break;
                case RECORDING_ON:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        } else {
            switch (mRecordingStatus) {
                case RECORDING_ON:
                case RECORDING_RESUMED:
                    // stop recording
                    Log.d(TAG, "STOP recording");
                    mVideoEncoder.stopRecording();
                    mRecordingStatus = RECORDING_OFF;
                    break;
                case RECORDING_OFF:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        if (released) {
            Log.d(TAG, "released");
            return;
        }

        handleRecordingState();

        // Latch the latest video frames.
        mSurfaceTexture1.updateTexImage();
        // updateTexImage must run on the thread that owns the GL context; each call latches the
        // newest decoded frame into its texture.
        mSurfaceTexture2.updateTexImage();

        mVideoEncoder.setTextureIds(mTextureId1, mTextureId2);
        // Both texture ids go to the encoder, but only the first SurfaceTexture is passed as the
        // frame notification.
        mVideoEncoder.frameAvailable(mSurfaceTexture1);

        if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {
            // Texture size isn't set yet; skip until it is.
            Log.i(TAG, "Drawing before incoming texture size set; skipping");
            return;
        }

        // The size reaches the display program only when flagged as changed, not on every frame.
        if (mIncomingSizeUpdated) {
            mFullScreen1.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
            mIncomingSizeUpdated = false;
        }
    }
}
