/*
 * Stand-in for ExoPlayer 2.9's SimpleExoPlayer: a plain player without renderers. prepare() reads
 * the file's duration, size and rotation with MediaMetadataRetriever; the position then runs with
 * the clock while READY and playWhenReady, up to ENDED at the duration. The state machine runs on
 * the main looper and every AnalyticsListener report is posted there.
 */
package com.google.android.exoplayer2;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AnalyticsListener> listeners = new CopyOnWriteArrayList<>();

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady = false;
    /** 0 until the file has been read. */
    private long durationMs = 0;
    /** The position at positionRealtimeMs; it runs on from there while playing. */
    private long positionMs = 0;
    private long positionRealtimeMs = 0;

    private final Runnable endReached = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            setState(STATE_ENDED);
        }
    };

    SimpleExoPlayer() {
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        listeners.add(listener);
    }

    /**
     * Goes BUFFERING at once and reads the file on the main looper: READY with a load completed
     * and a video size report, or IDLE with a load error when it cannot be read.
     */
    public void prepare(final ExtractorMediaSource mediaSource) {
        setState(STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                load(mediaSource);
            }
        });
    }

    private void load(ExtractorMediaSource mediaSource) {
        final long duration;
        int width;
        int height;
        int rotation;
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(mediaSource.getUri().getPath());
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (IOException | RuntimeException e) {
            final IOException error = new IOException("cannot read " + mediaSource.getUri(), e);
            report(new Report() {
                @Override
                public void to(AnalyticsListener listener) {
                    listener.onLoadError(new AnalyticsListener.EventTime(),
                            new MediaSourceEventListener.LoadEventInfo(),
                            new MediaSourceEventListener.MediaLoadData(), error, false);
                }
            });
            setState(STATE_IDLE);
            return;
        }

        durationMs = duration;
        positionMs = Math.min(positionMs, durationMs);
        report(new Report() {
            @Override
            public void to(AnalyticsListener listener) {
                listener.onLoadCompleted(new AnalyticsListener.EventTime(),
                        new MediaSourceEventListener.LoadEventInfo(),
                        new MediaSourceEventListener.MediaLoadData());
            }
        });
        setState(STATE_READY);

        if (width > 0 && height > 0) {
            // Like a renderer drawing to a surface, the rotation is applied: the size is the one
            // shown and no rotation is left for the listener.
            final boolean turned = rotation % 180 != 0;
            final int shownWidth = turned ? height : width;
            final int shownHeight = turned ? width : height;
            report(new Report() {
                @Override
                public void to(AnalyticsListener listener) {
                    listener.onVideoSizeChanged(new AnalyticsListener.EventTime(), shownWidth, shownHeight, 0, 1f);
                }
            });
        }
    }

    /** A missing value counts as 0. */
    private static int parseInt(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            holdPosition();
            this.playWhenReady = playWhenReady;
            changed();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (playbackState == STATE_READY && playWhenReady) {
            return Math.min(durationMs, positionMs + SystemClock.elapsedRealtime() - positionRealtimeMs);
        }
        return positionMs;
    }

    /**
     * Moves to positionMs (kept within the duration once it is known). A loaded player goes
     * BUFFERING, then reports the seek processed and goes READY again.
     */
    public void seekTo(long positionMs) {
        holdPosition();
        this.positionMs = Math.max(0, (durationMs > 0) ? Math.min(positionMs, durationMs) : positionMs);
        boolean loaded = playbackState == STATE_READY || playbackState == STATE_ENDED;
        if (loaded) {
            setState(STATE_BUFFERING);
        }
        final boolean ready = loaded;
        handler.post(new Runnable() {
            @Override
            public void run() {
                report(new Report() {
                    @Override
                    public void to(AnalyticsListener listener) {
                        listener.onSeekProcessed(new AnalyticsListener.EventTime());
                    }
                });
                if (ready) {
                    setState(STATE_READY);
                }
            }
        });
    }

    /** Stops everything; nothing more is reported. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        holdPosition();
        playbackState = STATE_IDLE;
    }

    /** Freezes the running position at now, before the state or playWhenReady changes. */
    private void holdPosition() {
        positionMs = getCurrentPosition();
        positionRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        if (playbackState != state) {
            holdPosition();
            playbackState = state;
            changed();
        }
    }

    /** Reports the new playWhenReady and state, and times the end while playing. */
    private void changed() {
        final boolean reportedPlayWhenReady = playWhenReady;
        final int reportedState = playbackState;
        report(new Report() {
            @Override
            public void to(AnalyticsListener listener) {
                listener.onPlayerStateChanged(new AnalyticsListener.EventTime(), reportedPlayWhenReady, reportedState);
            }
        });

        handler.removeCallbacks(endReached);
        if (playbackState == STATE_READY && playWhenReady) {
            handler.postDelayed(endReached, durationMs - positionMs);
        }
    }

    private interface Report {
        void to(AnalyticsListener listener);
    }

    private void report(final Report report) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AnalyticsListener listener : listeners) {
                    report.to(listener);
                }
            }
        });
    }
}
