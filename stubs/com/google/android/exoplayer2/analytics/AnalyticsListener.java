/*
 * Stand-in for ExoPlayer 2.9's AnalyticsListener: the callbacks the SimpleExoPlayer stand-in
 * reports on the main looper.
 */
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;

public interface AnalyticsListener {

    /**
     * When an event happened. The stand-in plays one file, so it carries nothing more.
     */
    final class EventTime {
    }

    /** playWhenReady or playbackState (a Player.STATE_ value) changed. */
    void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState);

    void onLoadCompleted(EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo,
                         MediaSourceEventListener.MediaLoadData mediaLoadData);

    void onLoadCanceled(EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo,
                        MediaSourceEventListener.MediaLoadData mediaLoadData);

    void onLoadError(EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo,
                     MediaSourceEventListener.MediaLoadData mediaLoadData, IOException error,
                     boolean wasCanceled);

    /** A seek has been taken over by the player. */
    void onSeekProcessed(EventTime eventTime);

    void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees,
                            float pixelWidthHeightRatio);
}
