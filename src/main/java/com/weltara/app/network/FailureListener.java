/*
 * Gets the failed JSON reply, or null on transport errors, plus a handled flag.
 */
package com.weltara.app.network;

import org.json.JSONObject;

public interface FailureListener {
    void onFailure(JSONObject response, boolean handled);
}
