package com.weltara.app.camera.editor.trim.item;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.weltara.app.camera.editor.trim.MediaInfo;

import java.io.IOException;

/**
 * Strip of frames of the loaded media across the thumbnail bound, one square tile per frame. The
 * first draw for a media (or for a new bound size) starts reading the frames on a background
 * thread; each frame is handed to the main thread as it arrives and the view is invalidated.
 */
public class Thumbnails implements Drawable
{
    private static final String TAG = Thumbnails.class.getCanonicalName();

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Tiles in strip order. An entry stays null until its frame has been read.
     */
    private Bitmap[] frames;
    private String path;
    private int width;
    private int height;
    /**
     * Raised by every load and release, so frames from a loader that was overtaken are dropped.
     */
    private volatile int generation;

    public Thumbnails(@NonNull View view) {
        this.view = view;
    }

    @Override
    public void draw(@NonNull Canvas canvas, @NonNull SizeUtil util) {
        MediaInfo media = util.getMediaInfo();
        RectF bound = util.getThumbnailBound();
        int boundWidth = (int) bound.width();
        int boundHeight = (int) bound.height();

        if (boundWidth <= 0 || boundHeight <= 0 || media.path == null || media.duration <= 0) {
            return;
        }
        if (frames == null || !media.path.equals(path) || boundWidth != width || boundHeight != height) {
            load(media.path, media.duration, boundWidth, boundHeight);
        }

        float tileWidth = bound.width() / frames.length;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null) {
                float left = bound.left + tileWidth * i;
                canvas.drawBitmap(frames[i], null, new RectF(left, bound.top, left + tileWidth, bound.bottom), null);
            }
        }
    }

    /**
     * Drops the frames and stops a running load from delivering more.
     */
    public void release() {
        generation++;
        if (frames != null) {
            for (Bitmap frame : frames) {
                if (frame != null) {
                    frame.recycle();
                }
            }
        }
        frames = null;
        path = null;
    }

    private void load(final String path, final long duration, int width, final int height) {
        release();
        this.path = path;
        this.width = width;
        this.height = height;

        final int count = Math.max(1, (int) Math.ceil((double) width / height));
        final int tileWidth = (int) Math.ceil((double) width / count);
        final int loadGeneration = generation;
        frames = new Bitmap[count];

        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    for (int i = 0; i < count && loadGeneration == generation; i++) {
                        // The middle of the tile's share of the duration, in microseconds.
                        long timeUs = duration * (2 * i + 1) / (2 * count) * 1000;
                        Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame != null) {
                            deliver(loadGeneration, i, toTile(frame, tileWidth, height));
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "can not read frames !! - " + path, e);
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        Log.w(TAG, "can not release retriever - " + path, e);
                    }
                }
            }
        }, TAG).start();
    }

    private void deliver(final int loadGeneration, final int index, final Bitmap tile) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadGeneration == generation && frames != null) {
                    frames[index] = tile;
                    view.invalidate();
                } else {
                    tile.recycle();
                }
            }
        });
    }

    /**
     * Scales the frame to cover a width x height tile and keeps its centre.
     */
    private static Bitmap toTile(Bitmap frame, int width, int height) {
        float scale = Math.max((float) width / frame.getWidth(), (float) height / frame.getHeight());
        int srcWidth = Math.min(frame.getWidth(), Math.round(width / scale));
        int srcHeight = Math.min(frame.getHeight(), Math.round(height / scale));
        int left = (frame.getWidth() - srcWidth) / 2;
        int top = (frame.getHeight() - srcHeight) / 2;

        Bitmap tile = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        new Canvas(tile).drawBitmap(frame, new Rect(left, top, left + srcWidth, top + srcHeight),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        frame.recycle();
        return tile;
    }
}
