package com.melnovel.sbsvrlib;

import android.graphics.Point;
import android.os.AsyncTask;

import java.io.IOException;

public class BigFlakeSBSExportTask extends AsyncTask<Void, Integer, Void> {
    public static final String TAG = "SBSExportTask";

    private long firstTimeUs;
    private long secondTimeUs;
    private String filepath;
    private String dst;
    private boolean upscale;
    private ExportTaskListener listener;
    private CropMode cropMode;
    private Point displayDim;

    public BigFlakeSBSExportTask(long firstTimeUs, long secondTimeUs, String filepath, String dst, boolean upscale, CropMode cropMode, Point dim, ExportTaskListener listener) {
        this.firstTimeUs = firstTimeUs;
        this.secondTimeUs = secondTimeUs;
        this.filepath = filepath;
        this.dst = dst;
        this.upscale = upscale;
        this.listener = listener;
        this.cropMode = cropMode;
        this.displayDim = dim;
    }

    /**
     * Runs off the UI thread. An IOException is only printed, so a failed export still ends
     * normally and still reaches onPostExecute.
     */
    protected Void doInBackground(Void... params) {
        try
        {
            SBSFrameExporter exp = new SBSFrameExporter(filepath, dst, firstTimeUs, secondTimeUs, upscale, cropMode, displayDim);
            exp.extractPicture();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the UI thread. It calls imageExportDone whether or not the picture was written, and
     * the listener must be non-null.
     */
    protected void onPostExecute(Void result) {
        listener.imageExportDone();
    }

    public interface ExportTaskListener {
        void imageExportDone();
    }
}
