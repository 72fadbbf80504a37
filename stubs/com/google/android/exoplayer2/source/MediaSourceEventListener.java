/*
 * Stand-in for ExoPlayer 2.9's MediaSourceEventListener: only the two value types that the
 * AnalyticsListener load callbacks pass. Nobody in the project reads their fields, so they carry
 * none.
 */
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {

    /** The load the event is about. */
    final class LoadEventInfo {
    }

    /** The media the load was for. */
    final class MediaLoadData {
    }
}
