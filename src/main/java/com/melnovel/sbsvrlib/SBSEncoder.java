/*
 * Sets up an offscreen-style export: it builds a TextureMovieEncoder and a VideoSurfaceRenderer
 * that share one speed callback, picks an output file under the public Movies directory, and hosts
 * the renderer in a GLSurfaceView added to the given layout. start switches recording on. When the
 * encoder finishes, encoderDone pauses the renderer, removes the view on the UI thread, and
 * forwards completion to the parent callback, which also receives progress.
 */
package com.melnovel.sbsvrlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

public class SBSEncoder implements TextureMovieEncoder.EncoderCallback {
    public static final String TAG = "SBSEncoder";
    private static final String VIDEO_NAME = "video";
    private static final String VIDEOS_DIR = "3D Videos";
    private static final String VIDEO_EXTENSION = ".mp4";
    private static final String TV_DIR = "3DTV";

    private TextureMovieEncoder.EncoderCallback parentCallback;
    private GLSurfaceView glView;
    private VideoSurfaceRenderer renderer;
    /**
     * Carries the fixed frame time and frame delay and is passed to the renderer to pace frames.
     */
    private SpeedControlCallbackSBS speedControllCallback = new SpeedControlCallbackSBS();
    private FrameLayout viewRoot;
    private Context context;


    /**
     * ctx must be an Activity, because encoderDone casts it to run on the UI thread.
     */
    public SBSEncoder(Context ctx, FrameLayout root, VideoMetadata meta, int frameDelay, boolean isUpscaled, TextureMovieEncoder.EncoderCallback callback, SBSActivity.VideoHandler videoHandler, Point layoutDim, CropMode crop, Const.SBS.Movement movement, Double[] trim) throws IOException {
        speedControllCallback.setFixedFramerate(meta.getFrametime());
        speedControllCallback.setFrameDelay(frameDelay);

        context = ctx;
        viewRoot = root;
        parentCallback = callback;

        TextureMovieEncoder videoEncoder = new TextureMovieEncoder(meta, this);

        // Trim is applied only when both bounds are present; the array itself must be non-null
        // with at least two elements.
        if (trim[0] != null && trim[1] != null)
            videoEncoder.setTrim(trim);
        videoEncoder.setCropMode(crop);
        videoEncoder.setDisplayDim(layoutDim);

        // prepareStorage runs here, so an unusable output directory throws IOException before any
        // view is created.
        renderer = new VideoSurfaceRenderer(videoHandler, videoEncoder, prepareStorage(isUpscaled), speedControllCallback, meta);
        renderer.setMovement(movement);
        videoEncoder.setMovement(movement);
        renderer.setCropMode(crop);
        renderer.setDisplayDim(layoutDim);
        // The view must exist, with its GLES version set, before the renderer is attached.
        prepareGLSurfaceView();
        attachRenderer(glView, renderer);
    }


    private File prepareStorage(boolean isUpscaled) throws IOException {
        String contentDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                .getAbsolutePath();
        File dir = new File(contentDir + File.separator + (isUpscaled ? TV_DIR : VIDEOS_DIR));
        boolean result = false;
        // result stays false if the directory already exists; the next check then passes through
        // isDirectory instead.
        if (!dir.isDirectory()) {
            result = dir.mkdirs();
        }
        if (!result && !dir.isDirectory()) {
            // failure if directory is non-existent or not a directory
            throw new IOException("Could not create export result storage directory.");
        }

        String new_filename = Utils.getNewFilename(dir, VIDEO_NAME, VIDEO_EXTENSION);
        // Rebuilds the same directory path and appends the name returned for that directory.
        return new File(contentDir + File.separator + (isUpscaled ? TV_DIR : VIDEOS_DIR) + File.separator + new_filename);
    }


    private void attachRenderer(GLSurfaceView glview, GLSurfaceView.Renderer renderer) {
        glview.setRenderer(renderer);
    }


    private void prepareGLSurfaceView() {
        glView = new ExportableGLSurfView(context);
        // setEGLContextClientVersion must precede setRenderer on a GLSurfaceView, so the view is
        // configured here before attachRenderer.
        glView.setEGLContextClientVersion(2);     // select GLES 2.0
        glView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        viewRoot.addView(glView);
    }


    public void start() {
        // Only flips the renderer's recording flag; drawing is already driven by the attached
        // GLSurfaceView.
        renderer.changeRecordingState(true);
    }


    @Override
    public void encoderDone() {
        // The renderer is told it is pausing before its view is detached.
        renderer.notifyPausing();

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // View removal must happen on the UI thread; glView is nulled, so getGlView
                // returns null afterwards.
                viewRoot.removeView(glView);
                glView = null;
                parentCallback.encoderDone();
            }
        });

    }


    @Override
    public void updateEncodingProgress(int prog) {
        parentCallback.updateEncodingProgress(prog);
    }


    public GLSurfaceView getGlView() {
        return glView;
    }


    public SpeedControlCallbackSBS getSpeedControllCallback() {
        return speedControllCallback;
    }

}
