package com.wowza.gocoder.sdk.api.broadcast;

import android.text.TextUtils;

import com.wowza.gocoder.sdk.api.configuration.WZMediaConfig;
import com.wowza.gocoder.sdk.api.devices.WZAudioDevice;
import com.wowza.gocoder.sdk.api.devices.WZCameraView;
import com.wowza.gocoder.sdk.api.errors.WZStreamingError;

/**
 * Stand-in for the Wowza GoCoder SDK's WZBroadcastConfig: keeps a broadcast's server, stream,
 * credentials, frame size and sources, and says what is missing for a broadcast.
 */
public class WZBroadcastConfig {
    private String mHostAddress;
    private int mPortNumber = 1935;
    private String mApplicationName;
    private String mStreamName;
    private String mUsername;
    private String mPassword;
    private int mVideoFrameWidth;
    private int mVideoFrameHeight;
    private WZCameraView mVideoBroadcaster;
    private WZAudioDevice mAudioBroadcaster;

    public WZBroadcastConfig(WZMediaConfig mediaConfig) {
        setVideoFrameSize(mediaConfig.getVideoFrameWidth(), mediaConfig.getVideoFrameHeight());
    }

    public void setHostAddress(String hostAddress) {
        mHostAddress = hostAddress;
    }

    public void setPortNumber(int portNumber) {
        mPortNumber = portNumber;
    }

    public void setApplicationName(String applicationName) {
        mApplicationName = applicationName;
    }

    public void setStreamName(String streamName) {
        mStreamName = streamName;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setVideoFrameSize(int width, int height) {
        mVideoFrameWidth = width;
        mVideoFrameHeight = height;
    }

    public void setVideoBroadcaster(WZCameraView videoBroadcaster) {
        mVideoBroadcaster = videoBroadcaster;
    }

    public void setAudioBroadcaster(WZAudioDevice audioBroadcaster) {
        mAudioBroadcaster = audioBroadcaster;
    }

    /**
     * Null when the host, port, application and stream names and a video or audio source are set;
     * otherwise the error naming the first missing one.
     */
    public WZStreamingError validateForBroadcast() {
        if (TextUtils.isEmpty(mHostAddress)) {
            return new WZStreamingError("No host address is set");
        }
        if (mPortNumber <= 0 || mPortNumber > 65535) {
            return new WZStreamingError("The port number " + mPortNumber + " is not valid");
        }
        if (TextUtils.isEmpty(mApplicationName)) {
            return new WZStreamingError("No application name is set");
        }
        if (TextUtils.isEmpty(mStreamName)) {
            return new WZStreamingError("No stream name is set");
        }
        if (mVideoBroadcaster == null && mAudioBroadcaster == null) {
            return new WZStreamingError("No video or audio source is set");
        }
        return null;
    }
}
