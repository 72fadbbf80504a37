/*
 * Stand-in for ExoPlayer 2.9's DefaultDataSourceFactory: takes what the caller passes to
 * ExtractorMediaSource.Factory; the player stand-in reads the file itself.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory {

    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
