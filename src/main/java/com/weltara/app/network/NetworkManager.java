/*
 * Sends the app's server requests and routes every reply to a SuccessListener or FailureListener.
 * Requests go out as a Volley GET, a Volley JSON POST, a Volley multipart upload, or a hand-built
 * multipart POST on its own thread. Each URL is TSConstant.getServerUrl() plus the given path, and
 * each request sends TSConstant.cookies as its Cookie header. JSON replies are routed by
 * dispatchResponse on their integer "code", and transport errors go through handleError. Each
 * public request method given a non-null activity first stores it in one shared field, which later
 * dialogs and hideProgress calls use, so replies surface on the activity that started the latest
 * request.
 */
package com.weltara.app.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.weltara.app.activity.BaseActivity;
import com.weltara.app.constant.TSConstant;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.app.logger.TSLogger;
import com.weltara.app.util.AlertDialogUtil;
import com.weltara.beta.WeltaraApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton: the private constructor is called only by the static field, so all
 * callers share one request queue and one activity field.
 */
public class NetworkManager {
    /**
     * Created when the class is first loaded, so WeltaraApplication.getAppContext() must already
     * return a context by then.
     */
    private static final NetworkManager instance = new NetworkManager(WeltaraApplication.getAppContext());
    /**
     * Volley queue shared by the GET, POST, JSON and Volley upload paths; each of them clears its
     * cache before adding a request.
     */
    private RequestQueue requestQueue;

    /**
     * Activity from the most recent request with a non-null activity; every callback uses it for
     * alerts and hideProgress, including callbacks of earlier requests still in flight.
     */
    private BaseActivity activity;

    /**
     * Returns the one instance created when the class loads.
     */
    public static NetworkManager getInstance() {
        return instance;
    }

    private NetworkManager(Context context) {
        // Built from the application context, so the queue is not tied to any one activity's
        // lifetime.
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Returns true when it has shown an alert itself. That happens when "code" equals
     * TSConstant.E200, or when "code" or "msg" is missing or of the wrong type, in which case the
     * JSON error text is shown. Any other code returns false and leaves the message to the failure
     * listener.
     */
    private boolean handleErrorCode(JSONObject response) {
        try {
            int code = response.getInt("code");
            // The value is unused; reading it sends a reply without "msg" to the catch below,
            // which shows an alert and counts the reply as handled.
            response.getString("msg");

            if (TSConstant.E200 == code) {
                AlertDialogUtil.showAlertDialog(activity, "common error process");
                return true;
            }

            return false;
        } catch (JSONException e) {
            AlertDialogUtil.showAlertDialog(activity, e.getMessage());
            return true;
        }
    }

    /**
     * Success means "code" equals TSConstant.E200; anything else goes to the failure listener. If
     * handleError is false, handled stays false, so a listener such as the default one shows "msg"
     * itself. A missing or non-integer "code" hides progress and shows an alert without calling
     * either listener.
     */
    private void dispatchResponse(JSONObject response, SuccessListener successListener, FailureListener failureListener, boolean handleError) {
        TSLogger.d("response = " + response.toString());
        try {
            // org.json coerces a numeric string, so a string "code" is compared the same way as a
            // number; an absent or non-numeric code goes to the catch.
            int code = response.getInt("code");

            if (response != null && TSConstant.E200 == code) {
                if (successListener != null) {
                    successListener.onSuccess(response);
                }
            } else {
                // Stays false unless handleErrorCode ran and showed its own alert; the listener
                // uses it to avoid a second dialog.
                boolean handled = false;

                if (handleError) {
                    handled = handleErrorCode(response);
                }

                if (failureListener !=null) {
                    failureListener.onFailure(response, handled);
                }
            }
        } catch (JSONException e) {
            // Progress is hidden here because neither listener will run to do it on this path.
            activity.hideProgress();
            AlertDialogUtil.showAlertDialog(activity, e.getMessage());
        }
    }

    /**
     * Used by the POST, JSON and upload paths, which never run handleErrorCode, so their failure
     * listeners always get handled = false for a non-success code.
     */
    private void dispatchResponse(JSONObject response, SuccessListener successListener, FailureListener failureListener) {
        dispatchResponse(response, successListener, failureListener, false);
    }

    /**
     * Handles transport failures, and non-JSON replies on the upload paths. With handleError false
     * it shows the generic network-error alert here and passes handled = true, so the listener
     * adds no second dialog. With handleError true it shows nothing and passes handled = false,
     * leaving the message to the listener. The listener always receives a null response.
     */
    private void handleError(VolleyError error, FailureListener failureListener, boolean handleError) {
        if (error != null) {
            TSLogger.d("error = " + error.toString());
        }

        if (!handleError) {
            AlertDialogUtil.showAlertDialog(activity, TSLocaleString.getNetworkError());
        }

        if (failureListener != null) {
            failureListener.onFailure(null, !handleError);
        }
    }

    /**
     * Used by every path except requestUrl called with handleError true, so those failures show
     * the network-error alert.
     */
    private void handleError(VolleyError error, FailureListener failureListener) {
        handleError(error, failureListener, false);
    }

    /**
     * Issues a GET to the server URL plus urlbody, parses the reply body as JSON and routes it
     * through dispatchResponse with the caller's handleError flag. A null activity makes the call
     * a no-op with no listener called. For example, with handleError true and a reply whose code
     * is not E200, handleErrorCode runs and returns false unless "code" or "msg" is missing, so
     * the failure listener then sees handled = false.
     */
    public void requestUrl(final BaseActivity activity, String urlbody, final HashMap<String, String> params, final SuccessListener successListener, final FailureListener failureListener, final boolean handleError) {
        if (activity == null) {
            return;
        }

        // Overwrites the shared activity before queuing, so the callbacks below use this activity
        // unless a later request replaces it.
        this.activity = activity;

        // urlbody is appended as is, with no separator inserted between it and the server URL.
        String url = TSConstant.getServerUrl() + urlbody;
        TSLogger.d("post url = " + url);
        // params may be null; here it is only logged, and getParams below returns it unchanged.
        if (params != null) {
            TSLogger.d("parameter = " + params.toString());
        }

        StringRequest request = new StringRequest(Request.Method.GET,
                url, new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            public void handleResponse(String responseBody) {
                try {
                    JSONObject respObj = new JSONObject(responseBody);
                    dispatchResponse(respObj, successListener, failureListener, handleError);
                } catch (JSONException e) {
                    // A body that is not JSON hides progress and shows the parse error text;
                    // neither listener runs.
                    activity.hideProgress();
                    AlertDialogUtil.showAlertDialog(activity, e.getMessage());
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, failureListener, handleError);
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // A fresh map is built on each call, so the cookie sent is the value of
                // TSConstant.cookies when Volley asks for headers, not when requestUrl was called.
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", TSConstant.cookies);
                return headers;
            }
        };

        // Clears the whole shared Volley cache, not just this URL's entry, before queuing, so no
        // reply is served from cache.
        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

    /**
     * Passes handleError false, so transport errors show the network-error alert and non-success
     * codes skip handleErrorCode.
     */
    public void requestUrl(final BaseActivity activity, String urlbody, final HashMap<String, String> params, final SuccessListener successListener, final FailureListener failureListener) {
        requestUrl(activity, urlbody, params, successListener, failureListener, false);
    }

    /**
     * Adds the default failure listener, which hides progress and shows the reply's "msg" unless
     * an alert was already shown.
     */
    public void requestUrl(final BaseActivity activity, String urlbody, final HashMap<String, String> params, final SuccessListener successListener) {
        requestUrl(activity, urlbody, params, successListener, defaultFailureListener);
    }

    /**
     * POSTs params as a JSON object body, for example {"id":"7"} for a map holding id=7, and
     * routes the parsed reply through dispatchResponse. JsonObjectRequest parses the reply itself,
     * so a non-JSON reply reaches the error listener and handleError rather than the catch used by
     * requestUrl. A null activity returns without a request.
     */
    public void requestUrlPost(final BaseActivity activity, String urlbody, HashMap<String, String> params, final SuccessListener successListener, final FailureListener failureListener) {
        if (activity == null) {
            return;
        }

        this.activity = activity;

        // A null map becomes empty, so the body sent is {} rather than nothing.
        if (params == null) {
            params = new HashMap<String, String>();
        }

        String url = TSConstant.getServerUrl() + urlbody;
        TSLogger.d("post url = " + url);
        if (params != null) {
            TSLogger.d("parameter = " + params.toString());
        }

        // JsonObjectRequest supplies a JSON body content type itself, so only the cookie header is
        // added here.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, url, new JSONObject(params),
                new Response.Listener() {

                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        dispatchResponse(response, successListener, failureListener);
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, failureListener);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", TSConstant.cookies);
                return headers;
            }

        };

        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

    /**
     * Same POST with the default failure listener.
     */
    public void requestUrlPost(final BaseActivity activity, String urlbody, HashMap<String, String> params, final SuccessListener successListener) {
        requestUrlPost(activity, urlbody, params, successListener, defaultFailureListener);
    }

    /**
     * Same flow as requestUrlPost: params as a JSON body, a reply parsed by Volley, and routing
     * through dispatchResponse; the only difference is that getHeaders also adds an explicit
     * Content-Type: application/json header.
     */
    public void requestUrlJson(final BaseActivity activity, String urlbody, HashMap<String, String> params, final SuccessListener successListener, final FailureListener failureListener) {
        if (activity == null) {
            return;
        }

        this.activity = activity;

        if (params == null) {
            params = new HashMap<>();
        }
        String url = TSConstant.getServerUrl() + urlbody;
        TSLogger.d("post url = " + url);
        if (params != null) {
            TSLogger.d("parameter = " + params.toString());
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, url, new JSONObject(params),
                new Response.Listener() {

                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        dispatchResponse(response, successListener, failureListener);
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, failureListener);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Cookie", TSConstant.cookies);
                return headers;
            }

        };

        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

    /**
     * Same JSON POST with the default failure listener.
     */
    public void requestUrlJson(final BaseActivity activity, String urlbody, HashMap<String, String> params, final SuccessListener successListener) {
        requestUrlJson(activity, urlbody, params, successListener, defaultFailureListener);
    }

    /**
     * Sends files and params as a TSMultipartRequest on the shared Volley queue; the reply arrives
     * as a string and is parsed to JSON here. A null activity returns at once. A null or empty
     * file list returns after storing the activity, with no request and no listener call.
     */
    public void requestUrlUpload(final BaseActivity activity,
								 String urlbody, final List<Map<String, String>> files,
								 HashMap<String, String> params,
								 final SuccessListener successListener,
								 final FailureListener failureListener) {
        if (activity == null) {
            return;
        }

        this.activity = activity;

        if (files == null || files.size() == 0) {
            TSLogger.d("filePath is null");
            return;
        }

        String url = TSConstant.getServerUrl() + urlbody;
        TSLogger.d("post url = " + url);
        if (files != null) {
            TSLogger.d("filePath = " + files.toString());
        }

        TSMultipartRequest request = new TSMultipartRequest(url, files, params,
                new Response.Listener() {

                    @Override
                    public void onResponse(Object response) {
                        String responseBody = (String) response;

                        try {
                            JSONObject respObj = new JSONObject(responseBody);
                            dispatchResponse(respObj, successListener, failureListener);
                        } catch (JSONException e) {
                            // A non-JSON reply is a failed upload, as in uploadFileToServer.
                            activity.hideProgress();
                            e.printStackTrace();
                            handleError(null, failureListener);
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error, failureListener);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", TSConstant.cookies);
                return headers;
            }

        };

        // Timeout of 1000 * 360 = 360000 ms, six minutes, with zero retries, so a timed-out upload
        // fails at once instead of being sent again; the backoff multiplier has no effect without
        // retries.
        request.setRetryPolicy(new DefaultRetryPolicy(1000 * 360, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.getCache().clear();
        requestQueue.add(request);
    }

    /**
     * Volley upload with the default failure listener.
     */
    public void requestUrlUpload(final BaseActivity activity, String urlbody, final List<Map<String, String>> files, HashMap<String, String> params, final SuccessListener successListener) {
        requestUrlUpload(activity, urlbody, files, params, successListener, defaultFailureListener);
    }

    /**
     * Thread-based upload with the default failure listener.
     */
    public void uploadFileToServer(final BaseActivity activity, final String urlbody, final List<Map<String, String>> files, final HashMap<String, String> params, final SuccessListener successListener) {
        uploadFileToServer(activity, urlbody, files, params, successListener, defaultFailureListener);
    }

    /**
     * Writes a multipart/form-data POST by hand on a new thread: one text part per param, then one
     * file part per map, each followed by a boundary delimiter, then reads the reply. Listener
     * calls are posted to the UI thread through the stored activity. Each map in files needs
     * "file", the path of a readable file, and "type"; the value "image" sends image/jpeg, and any
     * other value sends video/mp4.
     */
    public void uploadFileToServer(final BaseActivity activity,
            final String urlbody, final List<Map<String, String>> files,
            final HashMap<String, String> params,
            final SuccessListener successListener,
            final FailureListener failureListener) {

        if (activity == null) {
            return;
        }

        // Set on the calling thread, as the other requests do, before the upload thread starts.
        this.activity = activity;

        // A new thread is started for each call; nothing limits how many uploads run at once.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Checked inside the thread, after the activity is stored: a null or empty list
                // returns silently with no listener call.
                if (files == null || files.size() == 0) {
                    TSLogger.d("filePath is null");
                    return;
                }

                String url = TSConstant.getServerUrl() + urlbody;
                TSLogger.d("upload file url = " + url);

                HttpURLConnection connection = null;
                DataOutputStream outputStream = null;

                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // Each delimiter line is "--*****" followed by CRLF, and the final one is
                // "--*****--".
                String boundary = "*****";

                int bytesRead;
                int bytesAvailable;
                int bufferSize;
                byte[] buffer;
                // Files are copied at most 1024 bytes at a time, matching the 1024-byte chunk size
                // set below.
                int maxBufferSize = 1 * 1024;

                try {
                    URL urlObj = new URL(url);
                    connection = (HttpURLConnection) urlObj.openConnection();

                    TSLogger.d("is connect = " + connection.toString());

                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    // Chunked streaming sends the body as it is written instead of buffering it
                    // all to compute a Content-Length, so a large file need not fit in memory.
                    connection.setChunkedStreamingMode(1024);
                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    connection.setRequestProperty("Cookie", TSConstant.cookies);

                    outputStream = new DataOutputStream(connection.getOutputStream());
                    // Opening delimiter; each part written after it ends with its own delimiter
                    // line.
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);

                    if (params != null) {
                        Set<String> keys = params.keySet();
                        Iterator<String> keyIter = keys.iterator();
                        while (keyIter.hasNext())
                        {
                            String key = keyIter.next();
                            // A null value makes getBytes below throw a NullPointerException,
                            // which the outer catch turns into a failure callback.
                            String value = params.get(key);
                            // Keys, values and paths go out as UTF-8, and the length counts those bytes.
                            outputStream.write(("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd).getBytes("UTF-8"));
                            outputStream.writeBytes("Content-Type: text/plain;charset=UTF-8" + lineEnd);
                            outputStream.writeBytes("Content-Length: " + value.getBytes("UTF-8").length + lineEnd);
                            outputStream.writeBytes(lineEnd);
                            outputStream.write((value + lineEnd).getBytes("UTF-8"));
                            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        }
                    }

                    if (files != null) {
                        for (Map<String, String> fileMap : files) {
                            // A missing "file" key or an unreadable path throws here and ends the
                            // whole upload through the outer catch.
                            String fullFileName = fileMap.get("file");
                            String fileType = fileMap.get("type");
                            FileInputStream fileInputStream = new FileInputStream(new File(fullFileName));

                            // The full path, not only the file name, is sent as the filename, and
                            // every file part uses the field name fileData.
                            outputStream.write(("Content-Disposition: form-data; name=\"fileData\";filename=\"" + fullFileName + "\"" + lineEnd).getBytes("UTF-8"));
                            if ("image".equals(fileType)) {
                                outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd);
                            } else {
                                outputStream.writeBytes("Content-Type: video/mp4" + lineEnd);
                            }
                            outputStream.writeBytes(lineEnd);

                            // Each read is sized by available(). For example, a 2500-byte file is
                            // read as 1024, 1024 and 452 bytes; then available() is 0, the
                            // zero-length read returns 0 and the loop ends. An empty file writes
                            // no content bytes.
                            bytesAvailable = fileInputStream.available();

                            bufferSize = Math.min(bytesAvailable, maxBufferSize);
                            buffer = new byte[bufferSize];

                            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                            System.out.println("Image length " + bytesAvailable + "");
                            while (bytesRead > 0) {
                                try {
                                    try {
                                        outputStream.write(buffer, 0, bufferSize);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                        // An OutOfMemoryError while writing posts a failure to the
                                        // UI thread and ends the thread; the finally block still
                                        // disconnects.
                                        activity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                handleError(null, failureListener);
                                            }
                                        });
                                        return;
                                    }

                                    bytesAvailable = fileInputStream.available();

                                    bufferSize = Math.min(bytesAvailable, maxBufferSize);

                                    bytesRead = fileInputStream.read(buffer, 0,bufferSize);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Any other read or write exception in the loop also posts a
                                    // failure and returns.
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            handleError(null, failureListener);
                                        }
                                    });

                                    return;
                                }
                            }

                            // CRLF that ends the file content before its delimiter line.
                            outputStream.writeBytes(lineEnd);

                            // The last part ends with the closing delimiter.
                            outputStream.writeBytes(twoHyphens + boundary + (fileMap == files.get(files.size() - 1) ? twoHyphens : "") + lineEnd);
                            fileInputStream.close();
                        }
                    }

                    // Closing the stream finishes the chunked body; getResponseCode then waits for
                    // the server's status line.
                    outputStream.flush();
                    outputStream.close();

                    int serverResponseCode = connection.getResponseCode();
                    String serverResponseMessage = connection.getResponseMessage();

                    System.out.println("Server Response Code  " + serverResponseCode);
                    System.out.println("Server Response Message " + serverResponseMessage);

                    // Only an HTTP_OK reply is read and parsed. Any other status gives the listener
                    // a generic failure with a null response.
                    if(serverResponseCode == HttpURLConnection.HTTP_OK) {
                        String line;
                        // Reads the reply as UTF-8 and joins the lines without their line breaks,
                        // which JSON parsing does not need.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        StringBuffer sb = new StringBuffer();

                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();

                        final String response_string = sb.toString();

                        System.out.println("response string is" + response_string);

                        // Posted to the UI thread, where Volley also delivers its callbacks, so
                        // dispatchResponse, the listeners and any dialogs run there.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // A reply that is not JSON is treated as a failed upload with
                                    // a null response.
                                    dispatchResponse(new JSONObject(response_string), successListener, failureListener);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            handleError(null, failureListener);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                handleError(null, failureListener);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catches connection, file and stream errors raised anywhere in the try block.
                    System.out.println("Send file Exception" + e.getMessage());
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            handleError(null, failureListener);
                        }
                    });
                } finally {
                    // Runs on every path, including the early returns from the copy loop.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        thread.start();

    }

    /**
     * Set per instance when the singleton is constructed. It hides progress on the stored
     * activity; when the failure is not handled, it shows the reply's "msg", or the JSON error
     * text when "msg" is missing.
     */
    private FailureListener defaultFailureListener = new FailureListener() {

        @Override
        public void onFailure(JSONObject response, boolean handled) {
            activity.hideProgress();
            if (!handled) {
                try {
                    String msg = response.getString("msg");
                    AlertDialogUtil.showAlertDialog(activity, msg);
                } catch (JSONException e) {
                    AlertDialogUtil.showAlertDialog(activity, e.getMessage());
                }
            }
        }
    };
}
