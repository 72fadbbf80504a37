/*
 * Stand-in for ExoPlayer 2.9's Player: the playback state constants, with the library's values.
 * PlayerWrapper names states by reflection over the STATE_ fields, so no other STATE_ field may
 * be added here.
 */
package com.google.android.exoplayer2;

public interface Player {

    /** Not prepared, or the media could not be loaded. */
    int STATE_IDLE = 1;
    /** Loading; cannot play yet. */
    int STATE_BUFFERING = 2;
    /** Plays at once when playWhenReady is set. */
    int STATE_READY = 3;
    /** The position has reached the duration. */
    int STATE_ENDED = 4;
}
