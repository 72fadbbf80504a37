package com.wowza.gocoder.sdk.api.status;

import com.wowza.gocoder.sdk.api.errors.WZStreamingError;

/**
 * Stand-in for the Wowza GoCoder SDK's WZStatus: a broadcast's state (IDLE 0, STARTING 1, READY 2,
 * RUNNING 3, STOPPING 4) and its last error.
 */
public class WZStatus {
    public static final int IDLE = 0;
    public static final int RUNNING = 3;

    private final int mState;
    private final WZStreamingError mLastError;

    public WZStatus(int state, WZStreamingError lastError) {
        mState = state;
        mLastError = lastError;
    }

    public int getState() {
        return mState;
    }

    public boolean isRunning() {
        return mState == RUNNING;
    }

    /**
     * The error that came with this status, or null.
     */
    public WZStreamingError getLastError() {
        return mLastError;
    }
}
