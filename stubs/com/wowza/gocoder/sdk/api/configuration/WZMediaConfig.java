package com.wowza.gocoder.sdk.api.configuration;

/**
 * Stand-in for the Wowza GoCoder SDK's WZMediaConfig: a video frame size preset.
 */
public class WZMediaConfig {
    public static final WZMediaConfig FRAME_SIZE_1920x1080 = new WZMediaConfig(1920, 1080);

    private final int mVideoFrameWidth;
    private final int mVideoFrameHeight;

    private WZMediaConfig(int width, int height) {
        mVideoFrameWidth = width;
        mVideoFrameHeight = height;
    }

    public int getVideoFrameWidth() {
        return mVideoFrameWidth;
    }

    public int getVideoFrameHeight() {
        return mVideoFrameHeight;
    }
}
