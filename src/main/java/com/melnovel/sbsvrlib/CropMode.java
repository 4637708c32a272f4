package com.melnovel.sbsvrlib;

/**
 * The part of each frame the editor shows: a half of the width (LEFT, CENTER, RIGHT) or the
 * half crops between that and the whole frame (HALF...).
 */
public class CropMode {
    public enum Crop {NONE, LEFT, CENTER, RIGHT, HALFLEFT, HALFCENTER, HALFRIGHT}

    private Crop crop;

    public CropMode(Crop crop) {
        this.crop = crop;
    }

    public void set(Crop crop) {
        this.crop = crop;
    }

    public boolean is(Crop crop) {
        return this.crop == crop;
    }

    /**
     * True when other is null or holds the same crop.
     */
    public boolean is(CropMode other) {
        return other == null || other.crop == crop;
    }

    public boolean isHalfCrop() {
        return crop == Crop.HALFLEFT || crop == Crop.HALFCENTER || crop == Crop.HALFRIGHT;
    }

    public boolean isLeft() {
        return crop == Crop.LEFT || crop == Crop.HALFLEFT;
    }

    public boolean isCenter() {
        return crop == Crop.CENTER || crop == Crop.HALFCENTER;
    }

    public boolean isRight() {
        return crop == Crop.RIGHT || crop == Crop.HALFRIGHT;
    }
}
