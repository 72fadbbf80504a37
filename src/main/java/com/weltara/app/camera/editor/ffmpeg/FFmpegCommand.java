/*
 * Defines the contract shared by single and chained FFmpeg jobs: a status code read through
 * getStatus(), progress values (rate, time, duration) and two listener hooks that an observer such
 * as FFmpegDialog uses to redraw. The static helpers build timestamped output paths, one under the
 * external storage root and one in the app's private data directory.
 */
package com.weltara.app.camera.editor.ffmpeg;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public interface FFmpegCommand {

    String SAVE_EXTENSION = "mp4";

    String APP_BASE_DIR = "Weltara";

    /**
     * Builds a new output path under the external storage root, e.g.
     * <root>/Weltara/edited-yyyyMMdd-HHmmssSSS.mp4, and creates the Weltara folder first if it
     * is absent.
     */
    static String generateSaveLocation() {
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!savePath.endsWith("/")) {
            savePath += "/";
        }
        savePath += APP_BASE_DIR;

        File dir = new File(savePath);
        if(!dir.exists()) {
            dir.mkdirs();
        }

        if (!savePath.endsWith("/")) {
            savePath += "/";
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
        savePath += "edited-" + formatter.format(new Date()) + "." + SAVE_EXTENSION;

        return savePath;
    }

    /**
     * Builds <dataDir>/temp-yyyyMMdd-HHmmssSSS.<extension> in the app's private data directory;
     * unlike generateSaveLocation() it creates no folder, and two calls in the same millisecond
     * with the same extension yield the same path.
     */
    static String generateTempLocation(Context context, String extension) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {}
        String savePath = pi.applicationInfo.dataDir;
        if (!savePath.endsWith("/")) {
            savePath += "/";
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
        savePath += "temp-" + formatter.format(new Date()) + "." + extension;

        return savePath;
    }

    interface OnStatusChangedListener {
        void onStatusChanged();
    }

    interface OnProgressListener {
        void onProgress();
    }

    /**
     * Non-negative codes form the normal path IDLE(0), RUNNING(1), DONE(2); the negative ones are
     * FAILED(-1), CANCELING(-2) and CANCELED(-3).
     */
    int STATUS_RUNNING = 1;
    int STATUS_DONE = 2;
    int STATUS_FAILED = -1;
    int STATUS_IDLE = 0;

    int STATUS_CANCELED = -3;
    int STATUS_CANCELING = -2;

    float getRate();

    Long getDuration();

    Long getTime();

    int getStatus();

    String getCommandName();

    void cancel();

    void execute();

    boolean isProgressEnabled();

    String getSavedLocation();

    void afterExecute();

    void setOnStatusChangedListener(OnStatusChangedListener listener);
    void setOnProgressListener(OnProgressListener listener);
}
