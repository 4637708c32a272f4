package com.melnovel.sbsvrlib;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Base activity for side-by-side video playback with crop, eye order, frame delay and picture or
 * video export; it receives the player, orientation, export and encoder callbacks itself.
 */
public abstract class SBSActivity extends Activity implements SurfaceTexture.OnFrameAvailableListener, MoviePlayerSBS.PlayerFeedback, OrientationManager.OrientationListener, BigFlakeSBSExportTask.ExportTaskListener, TextureMovieEncoder.EncoderCallback {
    private static final String TAG = "SBSActivity";

    protected static final int FOOTAGE_CAPTURED = 1;

    protected boolean emailPending = false;

    protected boolean guiOff = false;

    protected boolean videoUpscaled = false;

    protected OrientationManager.ScreenOrientation prevOrientation;

    protected boolean encodingRequested = false;
    protected boolean shouldPausePlayer = false;

    protected boolean filePicked = false;
    protected boolean sidePanelState = false;
    protected boolean playbackInProgress = false;

    protected String tempScreenshotPath;
    protected String filename = "";

    protected CropMode cropMode = null;

    protected Const.SBS.Movement movement = Const.SBS.Movement.LEFT;

    protected double seekOnStart = 0.0;
    protected Double[] trim = {null, null};

    protected static final int DEPTH_CAP = 36;
    protected int frameDelay = 0;

    private ProgressDialog videoExportProgDialog;
    private ProgressDialog imageExportProgDialog;
    protected SeekBar seekBar;
    protected double seekBarProgress;

    protected FragmentManager fragManager;
    private VideoMetadata videoMetadata;

    protected OrientationManager orientationManager;

    private Surface playbackSurface1 = null;
    private Surface playbackSurface2 = null;

    protected GLSurfaceViewPlayer mPlayer = null;
    protected VideoHandler mVideoHandler = null;
    protected MoviePlayerSBS.PlayTask mPlayTask = null;
    private GLSurfaceView gLView = null;
    private SBSEncoder encoder;

    protected SpeedControlCallbackSBS mSpeedCallback;

    /**Set up activity upon creation*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sbs_landscape);
        getWindow().setBackgroundDrawableResource(R.drawable.bkg);

        prevOrientation = OrientationManager.ScreenOrientation.LANDSCAPE;

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setEnabled(false);
        // The maximum is fixed at 100 so progress values act as percentages.
        seekBar.setMax(100); //Force max value to 100 so progressbar works

        guiOff = false;

        hideStatusBar();

        mVideoHandler = new VideoHandler(this);
        updateControls();
        setRotationAnimation();

    }

    /**
     * Sets the crossfade rotation animation on the window
     */
    protected void setRotationAnimation() {
        int rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;

        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.rotationAnimation = rotationAnimation;
        win.setAttributes(winParams);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Orientation sensing is turned off while paused and turned back on in onResume.
        stopOrientationManager();
    }

    @Override
    protected void onDestroy() {
        // Request that the player stop playing.
        if (mPlayTask != null) {
            mPlayTask.getmPlayer().requestStop();
        }

        super.onDestroy();
    }

    /**Callback for MoviePlayer to signal the activity that the movie has been stopped*/
    public void playbackStopped() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playbackInProgress = false;
    }

    /**Callback for MoviePlayer to signal that playback has failed for some reason*/
    public void playbackFailed() {
        //Reset everything
        clearAll();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        filePicked = false;
        playbackInProgress = false;

        seekBar.setProgress(0);
        updateControls();

        //Display a toast signalling user that we cant play the video
        Utils.makeToast(getApplicationContext(), "Cannot play the video. Please try different file.");
    }
    /**Called on resuming the activity*/
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Rotation animation and fullscreen are applied again on resume, since the window may have
        // been reset while paused.
        setRotationAnimation();

        startOrientationManager();
        // Fullscreen is requested again, since the status bar may show again after resume.
        hideStatusBar();
    }

    public void onFrameAvailable(SurfaceTexture st) {
        gLView.requestRender();
    }

    /**Fired by the framedelay seekbar to set framedelay*/
    protected void changeSpeedControlDepth(int depth) {
        if (mSpeedCallback != null) {
            mSpeedCallback.setFrameDelay(depth);
        }
    }

    /**Fired by the eye movement buttons, changes the eye order for playback and encoding
     * @param mov - eye movement order*/
    protected void changeMovement(Const.SBS.Movement mov) {
        // The player is told only when the movement actually changes.
        if (movement != mov) {
            movement = mov;
            if (mPlayer != null) {
                mPlayer.setMovement(movement);
            }
        }
    }

    /**Fired by clicking the home button on the activity*/
    public void clickHome(View view) {
        finish();
    }

    public void clickBottomPanel(View view) {

    }

    public void clickTopPanel(View view) {

    }

    public void clickSidePanel(View view) {

    }

    /**Common code to set the private crop mode in activity
     * @param crop - requested crop mode */
    private void setCrop(CropMode.Crop crop) {
        // The existing CropMode object is updated in place if present, so a player already holding
        // it sees the change.
        if (cropMode != null) {
            cropMode.set(crop);
        } else {
            cropMode = new CropMode(crop);
        }
        if (mPlayer != null) {
            upscale();
            mPlayer.setCropMode(cropMode);
        }
        // Any crop counts as upscaled, even when no player exists yet, so clickResetSize can undo
        // it later.
        setVideoUpscaled(true);
    }

    /**Crops to right side*/
    protected void clickCrop3(View view) {
        // A second press while cropped to RIGHT selects HALFRIGHT; any other state, including no
        // crop, selects RIGHT.
        if (cropMode != null && cropMode.is(CropMode.Crop.RIGHT)) {
            setCrop(CropMode.Crop.HALFRIGHT);
        } else {
            setCrop(CropMode.Crop.RIGHT);
        }
    }

    /**Crops to center*/
    protected void clickCrop2(View view) {
        // A second press while cropped to CENTER selects HALFCENTER; any other state selects
        // CENTER.
        if (cropMode != null && cropMode.is(CropMode.Crop.CENTER)) {
            setCrop(CropMode.Crop.HALFCENTER);
        } else {
            setCrop(CropMode.Crop.CENTER);
        }
    }

    /**Crops to left side*/
    protected void clickCrop1(View view) {
        // A second press while cropped to LEFT selects HALFLEFT; any other state selects LEFT.
        if (cropMode != null && cropMode.is(CropMode.Crop.LEFT)) {
            setCrop(CropMode.Crop.HALFLEFT);
        } else {
            setCrop(CropMode.Crop.LEFT);
        }
    }

    /**Enforces upscaling for the size modes*/
    protected void upscale() {
        // The crop mode is pushed only on the change into upscaled mode; repeat calls do nothing.
        if (!videoUpscaled) {
            if (mPlayer != null) {
                mPlayer.setCropMode(cropMode);
            }
            setVideoUpscaled(true);
        }
    }

    /**Set video upscaled boolean to use for enabling upscale in size modes
     * @param val - value to set upscale into*/
    protected void setVideoUpscaled(boolean val) {
        videoUpscaled = val;
    }

    /**Fired by pushing the camera button, sets up a screenshot with the requested filepath and sends it for the video exporter to export a screenshot*/
    public void clickExportPicture(View view) {
        String exportPath = Utils.setupScreenShotStorage(this, "3D Pictures", false);
        exportPicture(false, exportPath);
    }

    /**Fired by pushing the camera button when in 3DTV mode, sets up a screenshot with the requested filepath and sends it for the video exporter to export a screenshot*/
    public void clickExport3dTVPic(View view) {
        String exportPath = Utils.setupScreenShotStorage(this, "3D TV Pictures", false);
        exportPicture(true, exportPath);
    }

    /**Sets up the video exporter to save a screenshot with the given name and path and open a progressdialog while exporting
     * @param upscale - true if the screenshot should be exported in upscaled
     * @param path - path to save the screenshot to*/
    protected void exportPicture(boolean upscale, String path) {
        if (mPlayTask != null) {
            imageExportProgDialog = ProgressDialog.show(this, "Exporting picture", "Please wait...", true);
            long[] timeUs = mPlayTask.getmPlayer().getLastPosition().clone();
            // With RIGHT movement the two eye timestamps are swapped, so the exported picture uses
            // the same eye order as playback.
            if (movement == Const.SBS.Movement.RIGHT) {
                long temp = timeUs[0];
                timeUs[0] = timeUs[1];
                timeUs[1] = temp;
            }
            // An upscaled (3D TV) export always uses crop NONE and ignores the current crop mode;
            // otherwise the current crop mode is passed, which may be null.
            BigFlakeSBSExportTask task = new BigFlakeSBSExportTask(timeUs[0], timeUs[1], filename, path, upscale, upscale ? new CropMode(CropMode.Crop.NONE) : cropMode, getLayoutDim(), this);
            task.execute();
        }
    }

    /**Starts the actual video encoding
     */
    private void startRecording() {
        encoder.start();
        updateControls();
    }

    private ProgressDialog createVideoExportDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("Exporting video");
        dialog.setMessage("Video export in progress ...");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(0);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressNumberFormat(null);

        return dialog;
    }

    /**Setups and starts a ProgressDialog and notifies the activity that the video encoder should start when 3DSurfaceTextures are given
     */
    public void clickExportVideo(View view) {
        if (filePicked) {
            // This flag must be set before the renderer is built, because handleSetSurfaceTexture
            // reads it when the surface textures arrive to decide whether to start the encoder.
            encodingRequested = true;

            // Playback is torn down and the GL view removed first, so the encoder's own GL view
            // replaces it inside the same AspectFrameLayout.
            if (mPlayTask != null) {
                mPlayTask.getmPlayer().requestStop();
                mPlayTask.setmPlayer(null);
                mPlayTask = null;
            }
            if (mPlayer != null) {
                mPlayer.notifyPausing();
                mPlayer = null;
            }
            if (gLView != null) {
                AspectFrameLayout afl = (AspectFrameLayout) findViewById(R.id.videoPreview_afl);
                afl.removeView(gLView);
                gLView = null;
            }

            videoExportProgDialog = createVideoExportDialog();
            videoExportProgDialog.show();

            try {
                rendererSetup();
            } catch (Exception e) {
                videoExportProgDialog.dismiss();
                Utils.makeToast(getApplicationContext(), "Could not start export. Please try different file.");
                e.printStackTrace();
                // No encoder was made, so playback, torn down above, starts again without one.
                encodingRequested = false;
                playVideo();
            }
        }
    }

    /**Common code for stopping and nulling mPlayer and mPlayTask for GLSurfaceView playback and encoding*/
    protected void playVideo() {
        if (mPlayer != null) {
            mPlayer.notifyPausing();
            mPlayer = null;
        }

        if (mPlayTask != null) {
            mPlayTask.getmPlayer().requestStop();
            mPlayTask.setmPlayer(null);
            mPlayTask = null;
        }

        if (gLView != null) {
            AspectFrameLayout afl = (AspectFrameLayout) findViewById(R.id.videoPreview_afl);
            afl.removeView(gLView);
            gLView = null;
        }

        try {
            playerSetup();
        } catch (Exception e) {
            Utils.makeToast(getApplicationContext(), "Cannot play the video. Please try different file.");
            e.printStackTrace();
            return;
        }

        // The screen is kept on during playback; playbackStopped and playbackFailed clear this
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**Updates control status depending on video playback availability*/
    protected void updateControls() {
        // The seek bar is usable only while a movie is playing.
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setEnabled(playbackInProgress);
    }
    
    /**Creates the encoder and its GL view inside the AspectFrameLayout*/
    private void rendererSetup() throws Exception {
        // Metadata is read again only when the selected file has changed; otherwise the cached
        // copy is reused.
        if (videoMetadata == null || !videoMetadata.getFilepath().equals(filename)) {
            videoMetadata = new VideoMetadata(filename);
        }

        AspectFrameLayout afl = (AspectFrameLayout) findViewById(R.id.videoPreview_afl);
        encoder = new SBSEncoder(this, afl, videoMetadata, frameDelay, videoUpscaled, this, mVideoHandler, getLayoutDim(), cropMode, movement, trim);
        gLView = encoder.getGlView();
        mSpeedCallback = encoder.getSpeedControllCallback();

        seekBar.setProgress(0);
    }

    /**Callback given to encoder, called when the encoding is finished
     */
    public void encoderDone() {
        videoExportProgDialog.dismiss();
        encodingRequested = false;
        // Playback restarts after export, and this flag makes that restart begin paused.
        shouldPausePlayer = true;

        playVideo();
    }

    /**Callback given to encoder, called to update the progress currently undergoing in the encoder
     */
    public void updateEncodingProgress(int prog) {
        videoExportProgDialog.setProgress(prog);
    }

    /**Called by BigFlakeSBSExportTask when image export is done
     */
    public void imageExportDone(boolean success) {
        if (imageExportProgDialog != null) {
            imageExportProgDialog.dismiss();
            imageExportProgDialog = null;
        }
        if (!success) {
            emailPending = false;
            Utils.makeToast(getApplicationContext(), "Could not export the picture.");
        }

        // The email is sent only when this export was started by clickSendViaMail; the temporary
        // path is cleared so a later plain export does not reuse it.
        if (emailPending) {
            emailPending = false;
            Utils.sendImageEmail(this, tempScreenshotPath);
            tempScreenshotPath = null;
            Utils.scheduleTempWipe(this, 15);
        }
    }

    /**
     * Fired by an email button, exports the current frame as a picture and sends it as an email
     */
    public void clickSendViaMail(View view) {
        // exportPicture starts nothing without a play task, so no email is pending then.
        emailPending = mPlayTask != null;
        tempScreenshotPath = Utils.setupScreenShotStorage(this, null, true);
        exportPicture(false, tempScreenshotPath);
    }

    /**Sets up GLSurfaceViewPlayer for video playback*/
    protected void playerSetup() throws Exception {
        // Metadata is read again only when the selected file has changed; otherwise the cached
        // copy is reused.
        if (videoMetadata == null || !videoMetadata.getFilepath().equals(filename)) {
            videoMetadata = new VideoMetadata(filename);
        }

        mSpeedCallback = new SpeedControlCallbackSBS();
        mSpeedCallback.setFixedFramerate(videoMetadata.getFrametime());
        mSpeedCallback.setFrameDelay(frameDelay);

        // With no player, a new GL view is created and the movie starts later, once the renderer
        // sends its surface textures through VideoHandler. Otherwise the surfaces from the last
        // textures are reused straight away.
        if (mPlayer == null) {
            mPlayer = new GLSurfaceViewPlayer(mVideoHandler, mSpeedCallback, videoMetadata);
            mPlayer.setDisplayDim(getLayoutDim());
            mPlayer.setCropMode(cropMode);
            mPlayer.setMovement(movement);
            prepareGLSurfaceView();

            attachRenderer(gLView, mPlayer);
        } else {
            MoviePlayerSBS player;
            try {
                player = new MoviePlayerSBS(new File(filename), playbackSurface1, playbackSurface2, mSpeedCallback, encodingRequested, seekBar, false, seekOnStart);
            } catch (IOException ioe) {
                Log.e(TAG, "Unable to play movie", ioe);
                // If the movie cannot be opened, both surfaces are released before returning and
                // playback is not marked in progress.
                playbackSurface1.release();
                playbackSurface2.release();
                return;
            }

            mPlayer.setmSpeedCallback(mSpeedCallback);
            mPlayTask = new MoviePlayerSBS.PlayTask(player, this);
            mPlayTask.execute();
        }
        playbackInProgress = true;
        seekBar.setProgress(0);
    }

    /**Determines the layout size and returns it
     */
    public Point getLayoutDim() {
        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        return size;
    }

    /**Sets crop to none and upscales the video
     */
    protected void clickUpscale(View view) {
        if (cropMode != null) {
            cropMode.set(CropMode.Crop.NONE);
        } else {
            cropMode = new CropMode(CropMode.Crop.NONE);
        }
        upscale();
    }

    /**Sets crop back to full video and sends crop information to player if available
     */
    protected void clickResetSize(View view) {
        // Resetting only acts while upscaled; a null crop mode means the full video is shown.
        if (videoUpscaled) {
            if (mPlayer != null) {
                mPlayer.setCropMode(null);
            }
            cropMode = null;
            setVideoUpscaled(false);
        }
    }

    /**Attaches given Renderer object to given glView
     * @param glview - View to attach renderer to
     * @param renderer - Renderer object to be attached to the View
     */
    private void attachRenderer(GLSurfaceView glview, GLSurfaceView.Renderer renderer) {
        glview.setRenderer(renderer);
    }

    /**Creates and initializes the gLView and attaches it to AspectFrameLayout
     */
    private void prepareGLSurfaceView() {
        gLView = new GLSurfaceView(getApplicationContext());
        gLView.setEGLContextClientVersion(2);
        gLView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        AspectFrameLayout afl = (AspectFrameLayout) findViewById(R.id.videoPreview_afl);
        afl.addView(gLView);
    }

    /**Clears and nulls GLSurfaceView and GLSurfaceViewPlayer, request MoviePlayer to stop, and nulls the playtask
     */
    protected void clearAll() {
        if (mPlayer != null) {
            mPlayer.notifyPausing();
            mPlayer = null;
        }

        if (mPlayTask != null) {
            mPlayTask.getmPlayer().requestStop();
            mPlayTask.setmPlayer(null);
            mPlayTask = null;
        }


        AspectFrameLayout afl = (AspectFrameLayout) findViewById(R.id.videoPreview_afl);
        afl.removeView(gLView);
        gLView = null;
    }

    /**Sets fullscreen flag to window
     */
    protected void hideStatusBar() {
        View v = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        v.setSystemUiVisibility(uiOptions);
    }

    @Override
    public void startOrientationManager() {
        // The manager is created once and then only enabled or disabled again across pause and
        // resume.
        if (orientationManager == null) {
            orientationManager = new OrientationManager(this, SensorManager.SENSOR_DELAY_NORMAL, this);
            orientationManager.enable();
        } else {
            orientationManager.enable();
        }
    }

    @Override
    public void stopOrientationManager() {
        if (orientationManager != null) {
            orientationManager.disable();
        }
    }

    /**
     * Handles the handshaking with the glsurfaceviewplayer (UIThread -> GLThread -> UIThread)
     * @param textures - 3DSurfaceTextures received, which are given as Surfaces for MoviePlayer to write to
     */
    private void handleSetSurfaceTexture(SurfaceTexture[] textures) {
        // Both eye textures report to this activity, so a new frame on either one triggers a
        // render.
        textures[0].setOnFrameAvailableListener(this);
        textures[1].setOnFrameAvailableListener(this);

        mSpeedCallback.setmDuration(videoMetadata.getDuration());

        // Any running play task is stopped before a new one is created for these textures, so two
        // players never run at once.
        if (mPlayTask != null) {
            mPlayTask.requestStop();
            mPlayTask = null;
        }

        // The encoder is started before the movie player, so it is already running when frames
        // begin to arrive on the textures.
        if (encodingRequested) {
            startRecording();
        }
        
        playVideo(textures);
    }

    public void playVideo(SurfaceTexture[] sTexs) {
        Log.d(TAG, "starting movie");

        playbackSurface1 = new Surface(sTexs[0]);
        playbackSurface2 = new Surface(sTexs[1]);
        MoviePlayerSBS player;
        try {
            // While encoding, no seek bar is passed and playback never starts paused; trim is
            // applied so only the trimmed range is encoded.
            if (encodingRequested) {
                player = new MoviePlayerSBS(new File(filename), playbackSurface1, playbackSurface2, mSpeedCallback, encodingRequested, null, false, seekOnStart);
                player.setTrim(trim);
            } else {
                player = new MoviePlayerSBS(new File(filename), playbackSurface1, playbackSurface2, mSpeedCallback, encodingRequested, seekBar, shouldPausePlayer, seekOnStart);
                // shouldPausePlayer applies to one start only and is reset once it has been used.
                shouldPausePlayer = false;
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Unable to play movie", ioe);
            playbackSurface1.release();
            playbackSurface2.release();
            // An export without its movie is ended as if done, so its encoder and dialog stop.
            if (encodingRequested) {
                Utils.makeToast(getApplicationContext(), "Could not export the video.");
                encoder.encoderDone();
            }
            return;
        }
        mPlayTask = new MoviePlayerSBS.PlayTask(player, this);
        playbackInProgress = true;
        updateControls();
        mPlayTask.execute();
        // Trim is applied to the running player only when both ends are set; a null end leaves the
        // full length.
        if (trim[0] != null && trim[1] != null && encodingRequested) {
        	this.mPlayTask.getmPlayer().setTrim(trim);
		}
    }

    /**
     * Handles the various messages sent when an activity uses the encoder with slider
     */
    public static class VideoHandler extends Handler {
        public static final int MSG_SET_SURFACE_TEXTURE = 0;

        /**
         * A weak reference keeps queued messages from holding the activity alive after it is
         * destroyed.
         */
        private WeakReference<SBSActivity> mWeakActivity;

        public VideoHandler(SBSActivity activity) {
            mWeakActivity = new WeakReference<SBSActivity>(activity);
        }

        public void invalidateHandler() {
            mWeakActivity.clear();
        }

        @Override  // runs on UI thread
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Log.d(TAG, "VideoHandler [" + this + "]: what=" + what);

            SBSActivity activity = mWeakActivity.get();
            // Messages that arrive after the activity is gone are dropped.
            if (activity == null) {
                Log.w(TAG, "VideoHandler.handleMessage: activity is null");
                return;
            }

            switch (what) {
                case MSG_SET_SURFACE_TEXTURE:
                    activity.handleSetSurfaceTexture((SurfaceTexture[]) inputMessage.obj);
                    break;
                default:
                    // Only MSG_SET_SURFACE_TEXTURE is handled; any other code throws.
                    throw new RuntimeException("unknown msg " + what);
            }
        }
    }
}
