/*
 * Stand-in for ExoPlayer 2.9's DefaultBandwidthMeter: only constructed, to be handed to
 * AdaptiveTrackSelection.Factory. Local files need no bandwidth estimate.
 */
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}
