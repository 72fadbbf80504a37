package com.weltara.app.network;

import org.json.JSONException;
import org.json.JSONObject;

public interface SuccessListener {
    /**
     * Called only when the response "code" is TSConstant.E200. A JSONException thrown here is
     * caught by dispatchResponse, which hides progress and shows the exception text.
     */
    void onSuccess(JSONObject response) throws JSONException;
}
