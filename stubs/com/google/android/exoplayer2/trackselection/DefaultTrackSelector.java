/*
 * Stand-in for ExoPlayer 2.9's DefaultTrackSelector: takes what the caller passes to
 * ExoPlayerFactory; the player stand-in has no tracks to choose.
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
