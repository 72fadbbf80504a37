package com.wowza.gocoder.sdk.api.broadcast;

import com.wowza.gocoder.sdk.api.errors.WZStreamingError;
import com.wowza.gocoder.sdk.api.status.WZStatus;
import com.wowza.gocoder.sdk.api.status.WZStatusCallback;

/**
 * Stand-in for the Wowza GoCoder SDK's WZBroadcast. A broadcast needs an initialised SDK, and the
 * stand-in's licence check refuses every key, so no broadcast ever runs: startBroadcast reports the
 * licence error through onWZError and the status stays IDLE.
 */
public class WZBroadcast {
    private final WZStatus mStatus = new WZStatus(WZStatus.IDLE, null);

    public WZStatus getStatus() {
        return mStatus;
    }

    public void startBroadcast(WZBroadcastConfig config, WZStatusCallback callback) {
        callback.onWZError(new WZStatus(WZStatus.IDLE,
                new WZStreamingError("The GoCoder SDK is not initialised: the licence key is not valid")));
    }

    public void endBroadcast(WZStatusCallback callback) {
        callback.onWZStatus(mStatus);
    }

    /** Ends a running broadcast without reporting to a callback; none ever runs here. */
    public void endBroadcast() {
    }
}
