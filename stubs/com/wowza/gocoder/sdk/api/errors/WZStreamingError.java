package com.wowza.gocoder.sdk.api.errors;

/**
 * Stand-in for the Wowza GoCoder SDK's WZStreamingError: an error with its description.
 */
public class WZStreamingError {
    private final String mDescription;

    public WZStreamingError(String description) {
        mDescription = description;
    }

    public String getErrorDescription() {
        return mDescription;
    }
}
