package com.melnovel.sbsvrlib;

import android.graphics.Point;
import android.os.AsyncTask;

import java.io.IOException;

public class BigFlakeSBSExportTask extends AsyncTask<Void, Integer, Boolean> {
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
     * Runs off the UI thread. An IOException is printed and gives false, so a failed export still
     * reaches onPostExecute.
     */
    protected Boolean doInBackground(Void... params) {
        try
        {
            SBSFrameExporter exp = new SBSFrameExporter(filepath, dst, firstTimeUs, secondTimeUs, upscale, cropMode, displayDim);
            exp.extractPicture();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the UI thread. It calls imageExportDone whether or not the picture was written, and
     * tells which; the listener must be non-null.
     */
    protected void onPostExecute(Boolean result) {
        listener.imageExportDone(result);
    }

    public interface ExportTaskListener {
        void imageExportDone(boolean success);
    }
}
