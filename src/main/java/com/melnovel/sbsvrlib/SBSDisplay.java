/*
 * Renders one video as a side-by-side stereo pair. Two textures, each fed by its own
 * SurfaceTexture, are drawn as scaled, offset quads, with UV shifts for cropping and optional bars
 * around them. The constructor fixes orientation from the metadata dimensions and rotation tag.
 * setDisplayDim and createVideoTextures must run before drawSBSFrame, and createBars too when bars
 * are drawn, which happens only below Lollipop. Each drawSBSFrame recomputes the shared scale
 * array, derives both copies' position and UV shifts from it, and calcBarDim reads that same
 * array.
 */
package com.melnovel.sbsvrlib;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.Log;

@SuppressWarnings("FieldCanBeLocal")
public class SBSDisplay {
    private static final String TAG = "SBSDisplay";

    /**
     * Computed once in the constructor; it picks which scale, translation and bar rules apply in
     * every later draw.
     */
    protected Const.SBS.Orientatation orientation;
    private CropMode cropMode;
    private Const.SBS.Movement movement = Const.SBS.Movement.LEFT;
    /**
     * Horizontal offset magnitude for the pair: copy one is shifted by transX and copy two by its
     * negation. It starts at -1 to match LEFT, and setMovement flips the sign, so RIGHT gives +1.
     */
    private float vidTranslation = -1f;
    protected SurfaceTexture mSurfaceTexture1;
    protected SurfaceTexture mSurfaceTexture2;
    protected SpeedControlCallbackSBS mSpeedCallback;
    /**
     * Shared scratch for SurfaceTexture transform matrices. Each getTransformMatrix overwrites it,
     * and bars are drawn with whatever it last held.
     */
    protected float[] mSTMatrix = new float[16];
    protected int mTextureId1 = -1;
    protected int mTextureId2 = -1;
    /**
     * One texture shared by every bar rect, created from topBar or centralBar depending on
     * orientation.
     */
    private int mTextureBar = -1;
    protected FullFrameRect mFullScreen1;
    protected FullFrameRect mFullScreen2;
    protected FullFrameRect mFullScreen;
    private FullFrameRect topBar;
    private FullFrameRect bottomBar;
    private FullFrameRect leftBar;
    private FullFrameRect centralBar;
    private FullFrameRect rightBar;
    private Point displayDim;

    private float aspectRatio;
    /**
     * Last {x, y} result of calcVideoScale; null until the first drawSBSFrame, yet calcBarDim's
     * horizontal branch reads it.
     */
    private float[] scale;
    /**
     * getRotDirMod accepts only 0 or a value that rounds to 3.14, so cropped horizontal drawing
     * depends on this being one of those two.
     */
    private float rotZ;

    protected int mIncomingWidth;
    protected int mIncomingHeight;

    private final String rotationMetaString;
    private final boolean metaRotated;
    private boolean isLollipop;

    public SBSDisplay(VideoMetadata meta) {
        this.aspectRatio = meta.getAspectRatio();
        this.rotZ = meta.getRotation();
        this.mIncomingWidth = meta.getWidth();
        this.mIncomingHeight = meta.getHeight();
        this.rotationMetaString = meta.getRotationString();
        // The rotation string must be non-null because equals is called on it; only "90" and "270"
        // count as rotated.
        this.metaRotated = rotationMetaString.equals("90") || rotationMetaString.equals("270");
        this.orientation = calcOrientation();
        this.isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public Const.SBS.Orientatation calcOrientation() {
        // Rotated tags swap the comparison: 1920x1080 tagged "90" gives VERT, untagged gives HORI,
        // and a square frame is HORI either way.
        return metaRotated ? (mIncomingWidth <= mIncomingHeight ? Const.SBS.Orientatation.HORI : Const.SBS.Orientatation.VERT) : (mIncomingWidth < mIncomingHeight ? Const.SBS.Orientatation.VERT : Const.SBS.Orientatation.HORI);
    }

    /**
     * Read unguarded by calcVideoScale and calcBarDim, so it must be set before the first draw.
     */
    public void setDisplayDim(Point displayDim) {
        this.displayDim = displayDim;
    }

    public void setmSpeedCallback(SpeedControlCallbackSBS mSpeedCallback) {
        this.mSpeedCallback = mSpeedCallback;
    }

    /**
     * Releases surface textures and frame rects.
     */
    public void releaseResources() {
        // Each release is null-checked and then nulled, so a repeated call releases nothing twice.
        if (mSurfaceTexture1 != null) {
            Log.d(TAG, "renderer pausing -- releasing SurfaceTexture");
            mSurfaceTexture1.release();
            mSurfaceTexture1 = null;
        }
        if (mSurfaceTexture2 != null) {
            Log.d(TAG, "renderer pausing -- releasing SurfaceTexture");
            mSurfaceTexture2.release();
            mSurfaceTexture2 = null;
        }
        if (mFullScreen1 != null) {
            mFullScreen1.release(false);     // assume the GLSurfaceView EGL context is about
            mFullScreen1 = null;             //  to be destroyed
        }
        if (mFullScreen2 != null) {
            mFullScreen2.release(false);     // assume the GLSurfaceView EGL context is about
            mFullScreen2 = null;             //  to be destroyed
        }
        if (topBar != null) {
            topBar.release(false);     // assume the GLSurfaceView EGL context is about
            topBar = null;             //  to be destroyed
        }
        if (bottomBar != null) {
            bottomBar.release(false);     // assume the GLSurfaceView EGL context is about
            bottomBar = null;             //  to be destroyed
        }
        if (leftBar != null) {
            leftBar.release(false);     // assume the GLSurfaceView EGL context is about
            leftBar = null;             //  to be destroyed
        }
        if (centralBar != null) {
            centralBar.release(false);     // assume the GLSurfaceView EGL context is about
            centralBar = null;             //  to be destroyed
        }
        if (rightBar != null) {
            rightBar.release(false);     // assume the GLSurfaceView EGL context is about
            rightBar = null;             //  to be destroyed
        }
        // Resets the incoming size, but orientation keeps the value computed from the old size.
        mIncomingHeight = -1;
        mIncomingWidth = -1;
    }

    /**
     * Needs a current GL context; each SurfaceTexture wraps the texture id created by its own
     * frame rect.
     */
    public void createVideoTextures() {
        mFullScreen1 = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_SBS));
        mFullScreen2 = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_SBS));
        mTextureId1 = mFullScreen1.createTextureObject();
        mTextureId2 = mFullScreen2.createTextureObject();
        mSurfaceTexture1 = new SurfaceTexture(mTextureId1);
        mSurfaceTexture2 = new SurfaceTexture(mTextureId2);
    }

    public void createBars() {
        // HORI gets top and bottom bars, VERT gets left, central and right bars; drawSBSFrame uses
        // only the set matching orientation.
        if (orientation == Const.SBS.Orientatation.HORI) {
            topBar = new FullFrameRect(
                    new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_BAR));
            bottomBar = new FullFrameRect(
                    new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_BAR));
            mTextureBar = topBar.createTextureObject();
        } else {
            leftBar = new FullFrameRect(
                    new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_BAR));
            centralBar = new FullFrameRect(
                    new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_BAR));
            rightBar = new FullFrameRect(
                    new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_BAR));
            mTextureBar = centralBar.createTextureObject();
        }
    }

    public void setMovement(Const.SBS.Movement mov) {
        // Flips the sign only on a real change, so setting the same movement twice leaves the
        // offset untouched.
        if (mov != movement) {
            vidTranslation *= -1f;
            movement = mov;
        }
    }

    public void setCropMode(CropMode cropMode) {
        // null clears it.
        this.cropMode = cropMode;
    }

    public void setAspectRatio(float aspect_ratio) {
        this.aspectRatio = aspect_ratio;
    }

    private boolean shouldTranslateVert() {
        // True only for vertical video with a crop mode other than CENTER, HALFCENTER or NONE;
        // these are the crops that slide the frame vertically.
        return (orientation == Const.SBS.Orientatation.VERT && cropMode != null) && !cropMode.is(CropMode.Crop.CENTER) && !cropMode.is(CropMode.Crop.HALFCENTER) && !cropMode.is(CropMode.Crop.NONE);
    }

    public boolean hasBars() {
        // Bars appear with no crop at all or with a half crop, since both leave part of the screen
        // uncovered.
        return (cropMode == null || cropMode.isHalfCrop());
    }

    /**
     * Vertical example: a 1920x1080 display with ratio 1.778 fits frames 607 px wide, leaving
     * 1920-1214 = 706 px, so side bars of 353 px. Horizontal example: scale[1] 0.5 on 1080 px
     * leaves two bars of 270 px.
     */
    protected Point calcBarDim() {
        int bar_h;
        int bar_w;
        if (orientation == Const.SBS.Orientatation.VERT) {
            float propAr = aspectRatio < 1 ? 1f/aspectRatio : aspectRatio;
            int fitInsideWidth = (int)((1f*displayDim.y)/propAr);
            // A half crop takes the midpoint between the fit-inside width and half the display
            // width.
            int videoFrameWidth = (cropMode != null && cropMode.isHalfCrop()) ? (int)( (displayDim.x/2+fitInsideWidth)/2f ) : fitInsideWidth;
            int space = displayDim.x - (videoFrameWidth * 2);
            bar_w = space/2;
            bar_h = displayDim.y;
        } else {
            float horiFitInsideHeight = scale[1]*displayDim.y; // already considers crop modes
            bar_h = (displayDim.y - (int)horiFitInsideHeight)/2;
            bar_w = displayDim.x;
        }
        return new Point(bar_w, bar_h);
    }

    /**
     * Returns {x, y} quad scales. Example: display 1920x1080, ratio 1.778, no crop, HORI:
     * horiFitInsideHeight = 1920/1.778*0.5/1080 = 0.5, giving {0.5, 0.5}. A 0.5625 ratio in VERT
     * gives vertFitInsideWidth = 1080*0.5625/1920 = 0.316, giving {0.316, 1}.
     */
    private float[] calcVideoScale(final float ar, CropMode crop) {
        float[] result = new float[2];
        // Folded to at most 1, so portrait and landscape ratios give the same fit width.
        float propAr = ar > 1 ? 1f/ar : ar;
        float vertFitInsideWidth = ((1f*displayDim.y)*propAr)/displayDim.x;
        float horiFitInsideHeight = (((1f*displayDim.x)*(1f/ar))*0.5f/displayDim.y);
        if (crop == null || crop.is(CropMode.Crop.NONE)) {
            // NONE stretches each copy to fill its half of the screen, whatever the aspect ratio.
            if (crop != null && crop.is(CropMode.Crop.NONE)) {
                result[0] = 0.5f;
                result[1] = 1f;
            } else if (orientation == Const.SBS.Orientatation.HORI) {
                // horizontal default scale
                result[0] = 0.5f;
                result[1] = horiFitInsideHeight;
            } else if (orientation == Const.SBS.Orientatation.VERT) {
                // vertical default scale
                result[0] = vertFitInsideWidth;
                result[1] = 1f;
            }
        } else {
            if (orientation == Const.SBS.Orientatation.HORI) {
                // For ratio 1.778 a half crop gives (0.5625+1)/2 = 0.78 on both axes, and a full
                // crop gives 1.
                result[0] = (cropMode.isHalfCrop()) ? ((1f / ar + 1f) / 2f) : 1f;
                result[1] = (cropMode.isHalfCrop()) ? ((1f / ar + 1f) / 2f) : 1f;
            } else {
                result[0] = (!cropMode.isHalfCrop()) ? 0.5f : (vertFitInsideWidth + 0.5f) / 2f;
                // Chosen so the quad's pixel width over height, result[0]*x over result[1]*y,
                // equals ar.
                result[1] = ((1f / ar) * result[0] * displayDim.x) / displayDim.y;
            }
        }
        return result;
    }

    /**
     * The bar's thickness scalar goes on the y axis for HORI and on the x axis for VERT; the other
     * axis spans the screen.
     */
    private float[] getBarScale(float aspectRatio) {
        float[] result = new float[2];
        if (orientation == Const.SBS.Orientatation.HORI) {
            result[0] = 1f;
            result[1] = aspectRatio;
        } else {
            result[0] = aspectRatio;
            result[1] = 1f;
        }
        return result;
    }

    private boolean shouldSwitchAxes() {
        // Pre-Lollipop draws pass rotZ to the shader, so rotated vertical video needs its x and y
        // offsets swapped.
        return orientation == Const.SBS.Orientatation.VERT && !isLollipop && metaRotated;
    }

    private float getRotDirMod(float rot) {
        // Example: 3.14159 becomes round(314.159)/100 = 3.14, giving -1; any other nonzero value
        // throws.
        if (rot == 0f) {
            return 1f;
        } else if (Math.round(rot*100f)/100f == 3.14f) {
            return -1f;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void drawSBSFrame(Const.SBS.SBSFrameMode frameMode) {
        float[] uvShift1 = new float[]{0f, 0f};
        float[] uvShift2 = new float[]{0f, 0f};
        float[] shift1 = new float[]{0f, 0f};
        float[] shift2 = new float[]{0f, 0f};
        float transY = 0f;
        float transX = vidTranslation;
        if (cropMode != null && !cropMode.is(CropMode.Crop.NONE) && orientation == Const.SBS.Orientatation.HORI) {
            //  pretranslate per crop mode and movement
            boolean moveLeft = movement == Const.SBS.Movement.LEFT;

            // Worked cases: on Lollipop with LEFT, both terms are false, so the result is true.
            // Pre-Lollipop, LEFT and rotZ 0 also gives true. Pre-Lollipop, LEFT and rotZ near 3.14
            // makes the first term true, so the result is false.
            boolean condition =
                    !((isLollipop != moveLeft && (rotZ != 0f || !moveLeft))
                    || (!isLollipop && !moveLeft && rotationMetaString.equals("0")));

            if (cropMode.isCenter()) {
                // Direction is -1 unless on Lollipop with nonzero rotZ; RIGHT flips it, and the
                // copies shift their UVs a quarter in opposite directions.
                float direction = (isLollipop && rotZ != 0f) ? 1f : -1f;
                if (movement == Const.SBS.Movement.RIGHT) direction *= -1f;
                uvShift1[0] = .25f * direction;
                uvShift2[0] = -.25f * direction;
            } else if (cropMode.isLeft()) {
                // With rotZ 0 and condition true, copy one gets a -0.5 UV shift and copy two none;
                // condition false swaps which copy shifts.
                float mul = (rotZ == 0f) ? -1.0f : 1.0f;
                uvShift1[0] = (condition) ? 0.5f : 0.0f;
                uvShift2[0] = (condition) ? 0.0f : 0.5f;
                uvShift1[0] *= mul;
                uvShift2[0] *= mul;
            } else if (cropMode.isRight()) {
                float mul = (rotZ == 0f) ? 1.0f : -1.0f;
                uvShift1[0] = (condition) ? 0.0f : 0.5f;
                uvShift2[0] = (condition) ? 0.5f : 0.0f;
                uvShift1[0] *= mul;
                uvShift2[0] *= mul;
            }
        }
        if (orientation == Const.SBS.Orientatation.VERT && metaRotated) {
            // Rotated vertical video uses the inverted ratio so scale matches the displayed frame.
            scale = calcVideoScale(1f/aspectRatio, cropMode);
        } else {
            scale = calcVideoScale(aspectRatio, cropMode);
        }

        // if vertical and cropmode allows -> transY should be set
        if (shouldTranslateVert()) {
            // Example: scale[1] 1.5 on 1080 px gives a 1620 px frame, 540 px of it off screen, so
            // transY = ±540/1620 = ±0.333; left crops get +1 before any pre-Lollipop rotation
            // flip.
            float direction = (cropMode.isLeft()) ? 1f : -1f;
            direction *= (isLollipop || !metaRotated) ? 1f : -1f;
            int scaledFramePx = (int)(scale[1]*displayDim.y);
            int outsideScreenBarPx = scaledFramePx - displayDim.y;
            float barToScaledFrame = (float) outsideScreenBarPx/(float)scaledFramePx;
            transY = direction * barToScaledFrame;
        }

        if (orientation == Const.SBS.Orientatation.VERT && hasBars()) {
            // Makes transX*scale[0] equal ±0.5, matching the HORI case where ±1 times 0.5 also
            // gives 0.5. Example: scale[0] 0.316 gives transX ±1.58.
            transX = (0.5f/scale[0])*vidTranslation;
        }

        // === Now determine how much "hidden" uv we are to the left and/or right
        float halfCropCorrectVert1 = 0f;
        float halfCropCorrectVert2 = 0f;

        if (cropMode != null && orientation == Const.SBS.Orientatation.HORI) {
            // Example: scale[0] 0.78 gives (1/0.78)*0.22 = 0.282, so a side correction of 0.141
            // and a center correction of 0.0705, both negated when rotZ is near 3.14.
            float baseCorrection = (1f/(scale[0]))*(1f-scale[0]);
            float sideCropCorrection = getRotDirMod(rotZ)*0.5f*baseCorrection;
            float centerCropCorrection = getRotDirMod(rotZ)*0.25f*baseCorrection;
            if (cropMode.is(CropMode.Crop.HALFLEFT)) {
                if (movement == Const.SBS.Movement.LEFT) {
                    halfCropCorrectVert1 = sideCropCorrection;
                } else {
                    halfCropCorrectVert2 = sideCropCorrection;
                }
            } else if (cropMode.is(CropMode.Crop.HALFRIGHT)) {
                if (movement == Const.SBS.Movement.LEFT) {
                    halfCropCorrectVert2 = -sideCropCorrection;
                } else {
                    halfCropCorrectVert1 = -sideCropCorrection;
                }
            } else if (cropMode.is(CropMode.Crop.HALFCENTER)) {
                float direction = movement == Const.SBS.Movement.LEFT ? 1f : -1f;
                halfCropCorrectVert1 = direction*centerCropCorrection;
                halfCropCorrectVert2 = -direction*centerCropCorrection;
            }
        }
        // ================= if there are half crops, offset pre-transform ===================^

        // rotated vertical video before lollipop needs the axes switched
        if (shouldSwitchAxes()) {
            shift1[1] = transX;
            shift2[1] = -transX;
            shift2[0] = transY;
            shift1[0] = transY;
        } else {
            shift1[0] = transX;
            shift2[0] = -transX;
            shift2[1] = transY;
            shift1[1] = transY;
        }

        // Pre-Lollipop "180" tagged video swaps which copy receives each correction.
        if (!isLollipop && rotationMetaString.equals("180")) {
            uvShift2[0] += halfCropCorrectVert1;
            uvShift1[0] += halfCropCorrectVert2;
        } else {
            uvShift1[0] += halfCropCorrectVert1;
            uvShift2[0] += halfCropCorrectVert2;
        }

        // Rotation reaches the shader only below Lollipop; later versions pass 0.
        double rotPassed = !isLollipop ? rotZ : 0.0;

        // DOUBLE mode fetches each matrix just before its own draw because both copies share
        // mSTMatrix; the other mode reuses the matrix as left by earlier draws.
        if (frameMode == Const.SBS.SBSFrameMode.DOUBLE) {
            // draw video in double frame mode
            mSurfaceTexture1.getTransformMatrix(mSTMatrix);
            mFullScreen1.drawFrame(mTextureId1, mSTMatrix, shift1, uvShift1, scale, rotPassed);
            mSurfaceTexture2.getTransformMatrix(mSTMatrix);
            mFullScreen2.drawFrame(mTextureId2, mSTMatrix, shift2, uvShift2, scale, rotPassed);
        } else {
            // draw video in single frame (for transition)
            mFullScreen.drawFrame(mTextureId1, mSTMatrix, shift1, uvShift1, scale, rotPassed);
            mFullScreen.drawFrame(mTextureId2, mSTMatrix, shift2, uvShift2, scale, rotPassed);
        }
        // draw bars
        if (hasBars() && !isLollipop) {
            Point barDim = calcBarDim();
            // Central bar width as a fraction of the display, used only in the vertical branch.
            float centralBarScalar = (float) barDim.x/(float) displayDim.x;
            float translateX;
            float[] barScale;
            float[] barTranslate = new float[]{0f, 0f};
            float[] sideBarScale;
            if (orientation == Const.SBS.Orientatation.HORI) {
                translateX = 0f;
                float barScalar = (float) barDim.y/(float) displayDim.y;
                barScale = getBarScale(barScalar);
                // Example: 270 px bars on 1080 px give barScalar 0.25, so the top shift is 3 and
                // the bottom shift is -3.
                float translationTop = 1f / barScalar - 1f;
                float translationBottom = -1f / barScalar + 1f;
                topBar.drawFrame(mTextureBar, mSTMatrix, new float[]{translateX, translationTop}, barTranslate, barScale, 0.0);
                bottomBar.drawFrame(mTextureBar, mSTMatrix, new float[]{translateX, translationBottom}, barTranslate, barScale, 0.0);
            } else {
                float[] barUVTransform = new float[2];
                float[] centBarScale = getBarScale(centralBarScalar);
                sideBarScale = getBarScale(0.5f*centralBarScalar);
                // Side bars are half the central bar's width. Example: 353/1920 is about 0.184
                // central and 0.092 side, so translateX is about 9.88.
                translateX = 1f / (0.5f*centralBarScalar) - 1f;
                centralBar.drawFrame(mTextureBar, mSTMatrix, new float[]{0f, 0f}, barUVTransform, centBarScale, 0.0);
                leftBar.drawFrame(mTextureBar, mSTMatrix, new float[]{-translateX, 0f}, barUVTransform, sideBarScale, 0.0);
                rightBar.drawFrame(mTextureBar, mSTMatrix, new float[]{translateX, 0f}, barUVTransform, sideBarScale, 0.0);
            }
        }
    }
}
