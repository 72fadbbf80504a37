/*
 * Loads a video file's first frame and its rotation in the background as soon as the loader is
 * constructed. It then hands itself and the rotation to the listener on the main thread. The
 * background step sets the thumbnail and clears loading before the callback, so the getters show
 * the result from that point on.
 */
package com.weltara.app.camera.editor.player.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

public class ThumbnailLoader {

    static final String TAG = ThumbnailLoader.class.getName();

    /**
     * True until the background work ends, whether or not a frame was read.
     */
    private boolean loading = true;
    private Bitmap thumbnail;

    public interface OnFinishedListener {
        void onFinished(ThumbnailLoader thumbnailLoader, int rotation);
    }

    public boolean isLoading() {
        return loading;
    }
    public boolean hasThumbnail() {
        return thumbnail != null;
    }
    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    /**
     * The work starts right away in the constructor, and this class offers no way to cancel it.
     */
    public ThumbnailLoader(@NonNull final String filePath, @NonNull final OnFinishedListener listener) {
        new AsyncTask() {
            // Stays 0 when the rotation metadata is missing or can't be parsed.
            private int rotation = 0;
            @Override
            protected Object doInBackground(Object[] params) {
                return loadThumbnail((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object voidObject) {
                notifyFinished((Void)voidObject);
            }

            protected Void loadThumbnail(Void... params) {

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(filePath);
                    try {
                        rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                    } catch (Exception e) {
                        Log.w(TAG, "can not get rotation !! - " + filePath, e);
                    }

                    // Takes a frame at or near time 0; the thumbnail stays null if opening or
                    // reading fails.
                    thumbnail = retriever.getFrameAtTime(0);
                } catch (Exception e) {
                    Log.w(TAG, "can not load thumbnail !! - " + filePath, e);
                } finally {
                    try { retriever.release(); } catch (java.io.IOException e) { }
                }

                loading = false;
                Log.d(TAG, "thumbnail load finished !!!");
                return null;
            }

            protected void notifyFinished(Void voidObject) {

                Log.d(TAG, "thumbnail load finished - on post execute");
                try {
                    // An exception from the listener is logged, not rethrown.
                    listener.onFinished(ThumbnailLoader.this, rotation);
                } catch (Exception e) {
                    Log.w(TAG, "on post execute error !!!! - " + filePath, e);
                }
            }
        }.execute(new Void[0]);
    }
}
