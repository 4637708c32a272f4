package com.melnovel.sbsvrlib;

/**
 * Intent keys, movement codes and the enums shared by the library's screens.
 */
public class Const {

    public static class SBS {
        public static final String FOOTAGE_MOVEMENT = "FOOTAGE_MOVEMENT";
        public static final String FOOTAGE_OUTPUT = "FOOTAGE_OUTPUT";
        // Neither 0 nor -1: the editor reads those as "no movement".
        public static final int FOOTAGE_MOVEMENT_LEFT = 1;
        public static final int FOOTAGE_MOVEMENT_RIGHT = 2;

        public enum Movement {LEFT, RIGHT}

        public enum Orientatation {HORI, VERT}

        public enum SBSFrameMode {DOUBLE, SINGLE}
    }

    public enum MEDIA_TYPE {IMAGE, MOVIE}

    public static class Files {
        public static final int FILE_TAG_LENGTH = "file://".length();
        public static final int ASSETS_TAG_LENGTH = "assets://".length();
    }
}
