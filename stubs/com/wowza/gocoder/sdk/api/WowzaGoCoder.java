package com.wowza.gocoder.sdk.api;

import android.content.Context;

import com.wowza.gocoder.sdk.api.errors.WZStreamingError;

/**
 * Stand-in for the Wowza GoCoder SDK's WowzaGoCoder. The SDK's licence check stays in force and no
 * key passes it: init always refuses, returning null, and getLastError then says the licence key
 * is not valid.
 */
public class WowzaGoCoder {
    private static WZStreamingError sLastError;

    private WowzaGoCoder() {
    }

    public static synchronized WowzaGoCoder init(Context context, String licenseKey) {
        sLastError = new WZStreamingError("The GoCoder SDK licence key is not valid");
        return null;
    }

    /**
     * The error of the last init, or null before any.
     */
    public static synchronized WZStreamingError getLastError() {
        return sLastError;
    }
}
