/*
 * Stand-in for ExoPlayer 2.9's ExtractorMediaSource: names the media file the SimpleExoPlayer
 * stand-in reads.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class ExtractorMediaSource {

    private final Uri uri;

    private ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    /**
     * The stand-in's own accessor: the media's Uri, for the player to read.
     */
    public Uri getUri() {
        return uri;
    }

    public static final class Factory {

        /**
         * The data source factory is accepted for the caller's sake; the player reads the file
         * itself.
         */
        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
