package com.wowza.gocoder.sdk.api.status;

/**
 * Stand-in for the Wowza GoCoder SDK's WZStatusCallback: receives a broadcast's state changes and
 * errors.
 */
public interface WZStatusCallback {
    void onWZStatus(WZStatus status);

    void onWZError(WZStatus status);
}
