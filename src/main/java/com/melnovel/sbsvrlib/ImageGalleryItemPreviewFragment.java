/*
 * Shows one gallery image either whole or as two zoomed windows cut from its left and right
 * halves, and lets swipes, head rotation and a look-down gesture switch and pan the view. The host
 * activity must implement OnGalleryItemInteraction. It is captured in onAttach, and onCreateView
 * asks it for the orientation before decoding the argument path with showNewImage. The mode field
 * and the scrollLeft/scrollRight offsets are shared state. switchMode, lookDownGesture and the
 * goTo methods change the mode, while handleScroll and rotX move the offsets, which scrollImages
 * turns into image matrices.
 */
package com.melnovel.sbsvrlib;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ImageGalleryItemPreviewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class ImageGalleryItemPreviewFragment extends Fragment implements GalleryItemFragmentInterface {

    /**
     * FULL shows fullImage alone; SCROLL shows the side-by-side layout with the two zoomed
     * windows. onCreate starts every instance in FULL.
     */
    public enum IMG_PREVIEW_MODE {
        SCROLL,
        FULL
    }
    public static final int INDEX = 0;

    public static final String ARG_PATH = "param1";
    public static final String ARG_GUI_ON = "param2";
    private static final String TAG = "ImagePreviewFragment";
    /**
     * Largest rotation value vrScrollImages accepts in either direction; anything beyond is
     * clamped to plus or minus 20 before normalizing.
     */
    private static final float SCROLL_CAP = 20;
    private IMG_PREVIEW_MODE mode;
    /**
     * Set by handleScroll on each scroll in SCROLL mode and cleared only through setWasScrolling,
     * so callers can tell whether a gesture panned the image.
     */
    private boolean wasScrolling = false;

    public IMG_PREVIEW_MODE getMode() {
        return mode;
    }

    public boolean wasScrolling() {
        return wasScrolling;
    }

    public void setWasScrolling(boolean wasScrolling) {
        this.wasScrolling = wasScrolling;
    }

    private String current;
    private OnGalleryItemInteraction listener;
    //views
    private LinearLayout sbsLayout;
    private ImageView leftImage, rightImage, fullImage;
    private RelativeLayout bottomPanel;
    private Animation bottomPanelSlideIn, bottomPanelSlideOut;
    private View inflatedView;
    /**
     * Source-pixel x offsets of the left and right zoom windows. scrollRight is kept half the
     * image width past scrollLeft, so both windows show the same spot of their halves.
     */
    private float scrollLeft, scrollRight;
    private int orientation;
    private boolean guiOn;
    /**
     * Null until the first image loads. getBitmapFromPath compares against it so the editing
     * buttons are toggled only when the kind of image source changes.
     */
    private Boolean bundledPicture;

    public ImageGalleryItemPreviewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param path Path of the image to show.
     * @param guiOn Whether the bottom panel is visible.
     * @return A new instance of fragment ImageGalleryItemPreviewFragment.
     */
    public static ImageGalleryItemPreviewFragment newInstance(String path, boolean guiOn) {
        ImageGalleryItemPreviewFragment fragment = new ImageGalleryItemPreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putBoolean(ARG_GUI_ON, guiOn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, current stays null and guiOn stays false.
        if (getArguments() != null) {
            current = getArguments().getString(ARG_PATH);
            guiOn = getArguments().getBoolean(ARG_GUI_ON);
        }
        mode = IMG_PREVIEW_MODE.FULL;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        inflatedView = inflater.inflate(R.layout.activity_image_preview, container, false);
        updateViewRefs(inflatedView);

        // listener is set in onAttach, which runs before onCreateView. The orientation must be
        // known before showNewImage, which fills the full and right views only in landscape.
        orientation = listener.passOrientation();

        showNewImage(current);

        bottomPanel.setVisibility((guiOn) ? View.VISIBLE : View.GONE);
        // These animations are used by togglePanel, so togglePanel relies on onCreateView having
        // run.
        bottomPanelSlideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
        bottomPanelSlideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);

        return inflatedView;
    }

    /**
     * The same decoded bitmap goes to every view set here. Each view's previous bitmap is recycled
     * just before its replacement, and in portrait only leftImage is updated.
     */
    public void showNewImage(String path){
        //get left and right images
        Bitmap temp = getBitmapFromPath(path);
        if (RotManager.isOriLandscape(orientation)){
            recycleBitmap(fullImage);
            recycleBitmap(rightImage);
            fullImage.setImageBitmap(temp);
            rightImage.setImageBitmap(temp);
        }
        recycleBitmap(leftImage);
        leftImage.setImageBitmap(temp);
    }

    public void setOrientation(int ori) {
        orientation = ori;
    }

    public void handleScroll(float delta) {
        if (mode == IMG_PREVIEW_MODE.SCROLL) {
            // Halves and inverts the finger delta: a delta of 40 moves the windows by val -20,
            // toward the left edge.
            touchScrollImages(-delta * 0.5f);
            wasScrolling = true;
        }
    }

    /**
     * Vertical swipe distance, in the units of switchMode's deltaY, that must be exceeded to
     * change mode.
     */
    static final int MIN_SWIPE_DIST = 150;

    public void switchMode(float deltaY) {
        // rightImage is null until onCreateView has run, so swipes before that are ignored.
        if (rightImage == null) return;
        // The mode is set here before the goTo method runs, so it changes even in portrait, where
        // the goTo methods return without touching visibility.
        if (mode == IMG_PREVIEW_MODE.FULL && deltaY > MIN_SWIPE_DIST) {
            mode = IMG_PREVIEW_MODE.SCROLL;
            goToScrollMode();
        }
        else if (mode == IMG_PREVIEW_MODE.SCROLL && deltaY < -MIN_SWIPE_DIST) {
            mode = IMG_PREVIEW_MODE.FULL;
            goToFullMode();
        }
    }

    private void resetScrollValues(){
        // Example: width 800 gives scrollLeft 100 and scrollRight 500, so the 200-wide windows
        // span 100–300 and 500–700, centered in each 400-wide half.
        int imageWidth = leftImage.getDrawable().getBounds().width();
        scrollLeft = imageWidth / 8f;
        scrollRight = 5f * imageWidth / 8f;
    }

    /**
     * Enables or disables the editing buttons
     * @param val
     * true to enable, false to disable
     */
    private void setEditingEnabled(boolean val) {
        final View[] views = {
                inflatedView.findViewById(R.id.btn_send_via_email),
                inflatedView.findViewById(R.id.btn_export_2D),
                inflatedView.findViewById(R.id.btn_upscale_and_export)
        };
        for (View v : views) v.setEnabled(val);
    }

    /**
     * Handles saved image paths as well as bundled picture paths
     * @param s path of image
     *          file... ==> saved image
     *          assets... ==> asset bundled image
     * @return the decoded bitmap, or null if it could not be read
     */
    private Bitmap getBitmapFromPath(String s) {
        Bitmap bitmap;
        // The prefix of length FILE_TAG_LENGTH is stripped before decoding from storage;
        // decodeFile returns null if the file can't be decoded.
        if (s.startsWith("file")) {
            // Saved images enable the send and export buttons; the check skips the view lookups
            // when the previous image was also saved.
            if (bundledPicture == null || bundledPicture) {
                bundledPicture = false;
                setEditingEnabled(true);
            }
            bitmap = BitmapFactory.decodeFile(s.substring(Const.Files.FILE_TAG_LENGTH));
        }
        else if (s.startsWith("assets")) {
            // Bundled images disable the editing buttons, again only when the source kind changes.
            if (bundledPicture == null || !bundledPicture) {
                bundledPicture = true;
                setEditingEnabled(false);
            }
            AssetManager assetManager = getActivity().getAssets();
            InputStream istr;
            bitmap = null;
            try {
                // The asset name is the path minus its prefix; on IOException the error is logged
                // and null is returned.
                istr = assetManager.open(s.substring(Const.Files.ASSETS_TAG_LENGTH));
                bitmap = BitmapFactory.decodeStream(istr);
                istr.close();
            } catch (IOException e) {
                Log.e(TAG, "Extracting bitmap from asset failed.");
            }
        }
        else {
            // Any path with another prefix is rejected.
            throw new IllegalArgumentException();
        }
        return bitmap;
    }

    /**
     * Recycles the bitmap of an image view that is about to get a new one
     * @param img
     * The image view containing the bitmap that will be recycled
     */
    private void recycleBitmap(ImageView img){
        // A missing drawable, or one that isn't a BitmapDrawable, throws here; the exception is
        // only logged, and the caller still sets the new image.
        try {
            ((BitmapDrawable)img.getDrawable()).getBitmap().recycle();
        }catch(Exception e){
            Log.e(TAG, "Could not recycle image view\'s bitmap drawable.");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time when the host activity does not implement the interface.
            listener = (OnGalleryItemInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity.
        listener = null;
    }

    private void updateViewRefs(View view){
        sbsLayout = view.findViewById(R.id.scrollImagesLL);
        fullImage = view.findViewById(R.id.fullImageView);
        leftImage = view.findViewById(R.id.scrollImageViewLeft);
        rightImage = view.findViewById(R.id.scrollImageViewRight);
        bottomPanel = view.findViewById(R.id.img_prev_bottom_panel);
    }

    private void goToFullMode(){
        // View references are looked up again from the current root view before any visibility
        // changes.
        updateViewRefs(getView());
        // In portrait only the references are refreshed and mode is left as is, so
        // lookDownGesture, which does not set mode itself, has no effect there.
        if (!RotManager.isOriLandscape(orientation)) return;
        fullImage.setVisibility(View.VISIBLE);
        sbsLayout.setVisibility(View.INVISIBLE);
        mode = IMG_PREVIEW_MODE.FULL;
    }

    private void goToScrollMode(){
        updateViewRefs(getView());
        // Offsets return to the centered windows on each entry into scroll mode, even in portrait.
        resetScrollValues();
        if (!RotManager.isOriLandscape(orientation)) return;
        fullImage.setVisibility(View.INVISIBLE);
        sbsLayout.setVisibility(View.VISIBLE);
        // A zero move applies the reset offsets to the matrices without panning.
        touchScrollImages(0);
        mode = IMG_PREVIEW_MODE.SCROLL;
    }

    private void touchScrollImages(float val){
        // scrollLeft is clamped to 0..width/4, and scrollRight follows at width/2 more. Example:
        // width 800, scrollLeft 100 and val 150 give 250, which is over 200, so scrollLeft becomes
        // 200 and scrollRight 600.
        Rect r = leftImage.getDrawable().getBounds();
        // Returns early when already at the limit in the direction of the move. The limit is the
        // integer quarter of the width.
        if (   val > 0  &&  scrollLeft == r.width() / 4
                || val < 0  &&  scrollLeft == 0 ) return;

        if (scrollLeft + val > r.width() / 4){
            scrollLeft = r.width() / 4;
            scrollRight = 3f * r.width() / 4f;
        }
        else if(scrollLeft + val < 0){
            scrollLeft = 0;
            scrollRight = r.width() / 2f;
        }
        else{
            scrollLeft += val;
            scrollRight += val;
        }

        Log.d(TAG, "ScrollLeft: " + scrollLeft);
        scrollImages();
    }

    private void vrScrollImages(float val){
        if (val < -SCROLL_CAP) val = -SCROLL_CAP;
        else if (val > SCROLL_CAP) val = SCROLL_CAP;
        // Maps the clamped value from -20..20 onto 0..1: val 10 gives norm 0.75.
        float norm = (val + SCROLL_CAP) / (2*SCROLL_CAP);

        Rect r = leftImage.getDrawable().getBounds();
        // Unlike touch scrolling, the offset is absolute: width 800 and norm 0.75 give scrollLeft
        // 150 and scrollRight 550.
        scrollLeft = r.width() / 4f * norm;
        scrollRight = r.width() / 2f + r.width() / 4f * norm;
        // A NullPointerException while building the matrices is logged rather than propagated.
        try {
            scrollImages();
        } catch (NullPointerException e) {
            Log.d(TAG, "Error while VR scrolling image occured.");
        }
    }

    /**
     * Shows the left half of the image scaled to fill the width of the root layout.
     */
    public void cropLeftImage(){
        RelativeLayout root = (RelativeLayout) getView().findViewById(R.id.layout_root);
        Rect r = leftImage.getDrawable().getBounds();

        // we have to fill the whole view, scale the image up enough
        float viewH = (float)(r.height() * root.getWidth()) / (float)(r.width() / 2);
        leftImage.setMinimumWidth(root.getWidth());
        leftImage.setMinimumHeight((int)viewH);

        Matrix matLeft = new Matrix(leftImage.getImageMatrix());

        // The source is the left half of the drawable, fitted centered into the view's width and
        // the computed height.
        RectF drawRectLeft = new RectF(0,0,r.width()/2, r.height());
        RectF viewRectLeft = new RectF(0, 0, leftImage.getWidth(), viewH);
        matLeft.setRectToRect(drawRectLeft, viewRectLeft, Matrix.ScaleToFit.CENTER);
        leftImage.setImageMatrix(matLeft);
    }

    /**
     * Scrolls the zoomed in left and right images horizontally.
     */
    private void scrollImages(){
        Rect r = leftImage.getDrawable().getBounds();
        Matrix matLeft = new Matrix(leftImage.getImageMatrix());
        Matrix matRight = new Matrix(rightImage.getImageMatrix());

        // Each window is a quarter of the image width and the middle half of its height (rows h/4
        // to 3h/4), so it appears enlarged. The CENTER fit keeps its aspect ratio.
        RectF drawRectLeft = new RectF(scrollLeft, r.height()/4, scrollLeft + r.width()/4, r.height() * 3f/4f);
        RectF drawRectRight = new RectF(scrollRight, r.height()/4, scrollRight + r.width()/4, r.height() * 3f/4f);
        RectF viewRectLeft = new RectF(0,0, leftImage.getWidth(), leftImage.getHeight());
        RectF viewRectRight = new RectF(0,0, rightImage.getWidth(), rightImage.getHeight());

        matLeft.setRectToRect(drawRectLeft, viewRectLeft, Matrix.ScaleToFit.CENTER);
        matRight.setRectToRect(drawRectRight, viewRectRight, Matrix.ScaleToFit.CENTER);

        leftImage.setImageMatrix(matLeft);
        rightImage.setImageMatrix(matRight);
    }

    @Override
    public void togglePanel(boolean isOff) {
        // isOff false hides the panel with the slide-down animation; true shows it with the
        // slide-up one. bringToFront raises it above its siblings first.
        if (!isOff) {
            bottomPanel.bringToFront();

            bottomPanel.startAnimation(bottomPanelSlideOut);
            bottomPanel.setVisibility(View.INVISIBLE);

        } else {
            bottomPanel.bringToFront();

            bottomPanel.startAnimation(bottomPanelSlideIn);
            bottomPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void rotX(float value) {
        // Rotation pans only in scroll mode and is ignored in FULL.
        if (mode == IMG_PREVIEW_MODE.SCROLL){
            vrScrollImages(value);
        }
    }

    @Override
    public void lookDownGesture() {
        // Toggles between modes; the goTo methods set mode only in landscape.
        if (mode == IMG_PREVIEW_MODE.FULL){
            goToScrollMode();
        }
        else{
            goToFullMode();
        }
    }
}
