/*
 * Shows one gallery video in a VideoView that starts playing as soon as its view is made. The path
 * comes from the arguments bundle that newInstance fills and is kept in current. The host then
 * swaps videos with showNewVideo, stops playback with releasePlayer and toggles pause through
 * lookDownGesture. The other gesture callbacks do nothing.
 */
package com.melnovel.sbsvrlib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * Plays a 3D video item of the gallery over the whole screen.
 */
public class VideoGalleryItemPreviewFragment extends Fragment implements GalleryItemFragmentInterface {
    public static final String ARG_PATH = "param1";
    public static final String ARG_GUI_ON = "param2";

    private String current;
    private VideoView videoView;

    public VideoGalleryItemPreviewFragment() {
        // Required empty public constructor
    }

    /**
     * @param path  path of the video, with its "file://" prefix
     * @param guiOn whether the panels are shown
     */
    public static VideoGalleryItemPreviewFragment newInstance(String path, boolean guiOn) {
        VideoGalleryItemPreviewFragment fragment = new VideoGalleryItemPreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putBoolean(ARG_GUI_ON, guiOn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments outlive recreation of the fragment, so the path is read from them again.
            current = getArguments().getString(ARG_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout's root is the VideoView itself.
        videoView = (VideoView) inflater.inflate(R.layout.fragment_video_preview, container, false);
        showNewVideo(current);
        return videoView;
    }

    public void showNewVideo(String path) {
        current = path;
        // current keeps the prefixed path, while the VideoView gets the plain file path without
        // it.
        videoView.setVideoPath(path.substring(Const.Files.FILE_TAG_LENGTH));
        videoView.start();
    }

    public void releasePlayer() {
        // Like the other methods that use videoView, this needs onCreateView to have run.
        videoView.stopPlayback();
    }

    @Override
    public void togglePanel(boolean isOff) {
        // A video has no panel of its own.
    }

    @Override
    public void rotX(float value) {
    }

    @Override
    public void lookDownGesture() {
        // Each look-down gesture flips between pause and play.
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.start();
        }
    }
}
