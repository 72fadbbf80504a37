/*
 * Static helpers that the app's activities share around their WebViews. They configure a WebView,
 * decide whether a URL opens a native activity or loads in the current WebView, and launch
 * gallery, camera and video pickers. The pickers leave the upload URL and JS callback on the
 * calling BaseActivity, where its result handler can read them. Picked images can be re-saved
 * upright as JPEGs or packed as Base64 into a JSON array string. Locale and time zone live in
 * private SharedPreferences and feed the custom request headers. Everything else is standalone
 * conversion: URL coding, dp/px, JSON to and from maps, version comparison, AES and digest
 * strings.
 */
package com.weltara.app.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.erikagtierrez.multiple_media_picker.Gallery;
import com.weltara.app.activity.BaseActivity;
import com.weltara.app.activity.ChatActivity;
import com.weltara.app.activity.CommonWebActivity;
import com.weltara.app.activity.DetailActivity;
import com.weltara.app.activity.MainActivity;
import com.weltara.app.activity.PayWebActivity;
import com.weltara.app.activity.PopupWebActivity;
import com.weltara.app.activity.SearchActivity;
import com.weltara.app.camera.camera.CameraActivityV30v1;
import com.weltara.app.constant.TSConstant;
import com.weltara.app.logger.TSLogger;
import com.weltara.app.webview.ChromeClient;
import com.weltara.app.webview.CustomWebViewClient;
import com.weltara.beta.WeltaraApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TSUtil {
    /**
     * IV used by both AES_Encode and AES_Decode. It is public and mutable, so a change between an
     * encode and its decode makes the decode fail or give different text.
     */
    public static byte[] ivBytes = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Static slots for a pending single-Uri and multi-Uri callback. Being static, at most one of
     * each is held at a time across the whole process.
     */
    public static ValueCallback<Uri> mUploadMessage;
    public static ValueCallback<Uri[]> mFilePathCallback;

    /**
     * All settings are applied before the two clients are attached. Caching is off, so every load
     * goes to the network. The view client is returned so the caller can keep a reference to it.
     */
    public static CustomWebViewClient initWebView(final BaseActivity activity, WebView webView) {
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ApplicationInfo appInfo = activity.getApplicationInfo();
            // Remote debugging of web content is switched on only for debuggable builds. The
            // switch is process-wide and covers every WebView, not just this one.
            if (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, http content is blocked inside https pages, and this view accepts
            // third-party cookies.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        webView.getSettings().setSupportMultipleWindows(false);
        String userAgent = webView.getSettings().getUserAgentString();
        // The app tag is appended to the default user agent, so the server still sees the stock
        // WebView string followed by the tag.
        webView.getSettings().setUserAgentString(userAgent + " weltara-app");

        // file, content 접근 처리는 할수 있도록...
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // pinch zoom
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);                 // pinch zoom
        webView.getSettings().setDisplayZoomControls(true);                 // display zoom control

        // Both clients receive the activity, so page events can reach that activity's fields, such
        // as the upload target set by the pickers.
        final CustomWebViewClient customWebViewClient = new CustomWebViewClient(activity);
        webView.setWebChromeClient(new ChromeClient(activity));
        webView.setWebViewClient(customWebViewClient);

        return customWebViewClient;
    }

    public static HashMap<String, String> parseScheme(String url) {
        HashMap<String, String> hashMap = new HashMap<>();

        int idxStart = url.indexOf("://");
        if (idxStart >= 0) {
            String urlOnly = url.substring(idxStart + 3);

            hashMap.put("scheme", url.substring(0, idxStart));

            int idxEnd = urlOnly.indexOf("?");

            if (idxEnd >= 0) {
                String action = urlOnly.substring(0, idxEnd);
                hashMap.put("command", action);

                String queryStr = urlOnly.substring(idxEnd + 1);
                String[] queryParams = queryStr.split("&");

                for (String queryParam : queryParams) {
                    // The limit of 2 keeps any '=' inside the value, so "a=b=c" gives key "a" and
                    // value "b=c".
                    String[] keyValue = queryParam.split("=", 2);

                    if (keyValue.length > 1 && !keyValue[1].isEmpty()) {
                        hashMap.put(keyValue[0], keyValue[1]);
                    }
                }
            } else {
                hashMap.put("command", urlOnly);
            }
        }

        return hashMap;
    }

    /**
     * Null gives "". Anything starting with "http", https included, comes back unchanged. Any
     * other string is appended to the server URL with no separator added, so "/login" becomes the
     * server URL plus "/login".
     */
    public static String getFullUrl(String url) {
        if (url == null) {
            return "";
        }

        if (url.startsWith("http")) {
            return url;
        } else {
            return TSConstant.getServerUrl() + url;
        }
    }

    /**
     * Mode is normalised first: any value other than 2 or 3 becomes 1, and a non-positive maximum
     * becomes 10, so (5, 0, false) gives mode 1 and up to 10 items. Edit mode then overrides both
     * to mode 2 and one item. The upload target is stored on the activity before launch, and the
     * request code tells the result handler edit from normal.
     */
    public static void showImageGallery(BaseActivity activity, int imageSelectMode, int maxSelection, String uploadUrl, String callback, boolean isEdit) {
        Intent intent = new Intent(activity, Gallery.class);
        if (!(imageSelectMode == 2 || imageSelectMode == 3)) {
            imageSelectMode = 1;
        }

        if (maxSelection <= 0) {
            maxSelection = 10;
        }

        if (isEdit) {
            imageSelectMode = 2;
            maxSelection = 1;
        }

        intent.putExtra("title", "Select media");
        intent.putExtra("mode", imageSelectMode);
        intent.putExtra("maxSelection", maxSelection);

        activity.uploadUrl = uploadUrl;
        activity.uploadCallback = callback;

        if (isEdit) {
            activity.startActivityForResult(intent, TSConstant.REQUEST_CODE_EDIT_GALLERY);
        } else {
            activity.startActivityForResult(intent, TSConstant.REQUEST_CODE_GALLERY);
        }
    }

    public static void showImageGallery(BaseActivity activity) {
        // Mode 2, a single item and no upload target or callback.
        showImageGallery(activity, 2, 1, null, null, false);
    }

    /**
     * Three paths. Mode 2 or edit opens a plain capture intent that writes to fileName plus
     * ".jpg". Mode 3 hands off to the video editor and returns early. Any other mode wraps the
     * capture intent in a chooser. fileName is expected without an extension, as
     * getOutputMediaFileName returns it. FileProvider throws if the file is outside the provider's
     * configured paths.
     */
    public static void showCamera(BaseActivity activity, String fileName, int captureMode, String uploadUrl, String callback, boolean isEdit) {
        Intent takePictureIntent;

        if (captureMode == 2 || isEdit) {
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                    activity,
                    "com.weltara.beta.fileprovider",
                    new File(fileName + ".jpg")));
        } else if (captureMode == 3) {
            // Mode 3 stores the upload target here because it returns before the common assignment
            // below.
            activity.uploadUrl = uploadUrl;
            activity.uploadCallback = callback;

            callVideoEditor(activity);
            return;
        } else {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent = Intent.createChooser(captureIntent, "Capture Image or Video");
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                    activity,
                    "com.weltara.beta.fileprovider",
                    new File(fileName + ".jpg")));
        }

        // Set before launching, so the result handler finds the target when the camera returns.
        activity.uploadUrl = uploadUrl;
        activity.uploadCallback = callback;

        if (isEdit) {
            activity.startActivityForResult(takePictureIntent, TSConstant.REQUEST_CODE_EDIT_CAMERA);
        } else {
            activity.startActivityForResult(takePictureIntent, TSConstant.REQUEST_CODE_CAMERA);
        }
    }

    public static void callVideoEditor(BaseActivity activity) {
        Intent intent = new Intent(activity, CameraActivityV30v1.class);
        // The result arrives under REQUEST_CODE_VIDEO_EDITOR; the caller must set uploadUrl and
        // uploadCallback beforehand, as showCamera does.
        activity.startActivityForResult(intent, TSConstant.REQUEST_CODE_VIDEO_EDITOR);
    }

    /** Build a file path (without extension) for saving a captured image */
    public static String getOutputMediaFileName() {
        TSLogger.d("Environment.DIRECTORY_PICTURES = " + Environment.DIRECTORY_PICTURES);

        // A fixed subfolder of the public external storage directory, shared by every capture and
        // every re-saved bitmap.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(""), "Weltara");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                TSLogger.d("failed to create directory");
                // Null tells the caller that no folder is available.
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        // The name is "CAPTURE_" plus an 18-character stamp with millisecond precision, in the
        // default time zone and locale, and has no extension. Two calls within the same
        // millisecond produce the same name.
        return mediaStorageDir.getPath() + File.separator + "CAPTURE_" + timeStamp;
    }

    public static String getURLEncode(String src) {
        try {
            // Form encoding, so a space becomes "+". Null is returned only if the charset is
            // unsupported, and Java guarantees UTF-8 support.
            return URLEncoder.encode(src, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getURLDecode(String src) {
        // Form decoding turns "+" into a space. A malformed escape such as "%zz" throws
        // IllegalArgumentException, which is not caught here.
        try {
            return URLDecoder.decode(src, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static float convertDpToPixel(Context context, float dp){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi divided by 160 gives the scale, so at 480 dpi 10 dp becomes 30 px.
        return dp * (metrics.densityDpi / 160f);
    }

    public static float convertPixelsToDp(Context context, float px){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // This is the inverse of convertDpToPixel, so at 480 dpi 30 px becomes 10 dp.
        return px / (metrics.densityDpi / 160f);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token identifies which window's input should be closed.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns null when there is no result intent or no data string. From Lollipop on, the data
     * string is parsed as is; older versions resolve a real path and build a "file:" URI from it.
     */
    public static Uri getResultUri(Context context, Intent data) {
        Uri uri = null;

        if (data != null && !TextUtils.isEmpty(data.getDataString())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                uri = Uri.parse(data.getDataString());
            } else {
                uri = Uri.parse("file:" + RealPathUtil.getRealPath(context, data.getData()));
            }
        }

        return uri;
    }

    public static void openCommonWeb(Context context, String url) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        intent.putExtra("url", url);
        // CLEAR_TOP with SINGLE_TOP: if the activity is already in the task, the ones above it are
        // closed and the existing instance gets the intent through onNewIntent instead of a new
        // instance. The other openers below use the same flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }


    public static void openPayCommonWeb(Context context, String url) {
        Log.d("TSUTIL", "openPayCommonWeb");
        Intent intent = new Intent(context, PayWebActivity.class);
        // The "pay" extra is the only difference from openCommonWeb besides the target class.
        intent.putExtra("pay", true);
        intent.putExtra("url", url);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void openPopupWeb(Context context, String url) {
        Intent intent = new Intent(context, PopupWebActivity.class);
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void openDetail(Context context, String url) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("url", url);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public static void goLoginPage(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Only CLEAR_TOP is set here, and the login path goes in as a relative url extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("url", "/login/loginPage");
        context.startActivity(intent);
    }

    public static String getLocale() {
        // An empty stored value falls back to the device's language and country, such as "en_US".
        // A locale with no country gives "en_".
        String locale = WeltaraApplication.getAppContext().getSharedPreferences("weltara", Context.MODE_PRIVATE).getString("locale", "");

        if ("".equals(locale)) {
            locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        }

        return locale;
    }

    public static void setLocale(String locale) {
        SharedPreferences.Editor editor = WeltaraApplication.getAppContext().getSharedPreferences("weltara", Context.MODE_PRIVATE).edit();
        // Null is stored as "", so the next getLocale falls back to the device locale. commit
        // writes synchronously, and its boolean result is ignored.
        editor.putString("locale", locale == null ? "" : locale);
        editor.commit();
    }

    public static String getTimeZone() {
        String timezone = WeltaraApplication.getAppContext().getSharedPreferences("weltara", Context.MODE_PRIVATE).getString("timezone", "");

        if ("".equals(timezone)) {
            // The fallback is the device zone ID, for example "America/New_York".
            timezone = TimeZone.getDefault().getID();
        }

        return timezone;
    }

    public static void setTimeZone(String timezone) {
        SharedPreferences.Editor editor = WeltaraApplication.getAppContext().getSharedPreferences("weltara", Context.MODE_PRIVATE).edit();
        editor.putString("timezone", timezone == null ? "" : timezone);
        editor.commit();
    }

    public static String getWAAL() {
        // Returns "" when the value was never set or was set to null.
        return WeltaraApplication.getAppContext().getSharedPreferences("weltara", Context.MODE_PRIVATE).getString("waal", "");
    }

    public static void setWAAL(String waal) {
        SharedPreferences.Editor editor = WeltaraApplication.getAppContext().getSharedPreferences("weltara", Context.MODE_PRIVATE).edit();
        editor.putString("waal", waal == null ? "" : waal);
        editor.commit();
    }

    /**
     * Built fresh on each call, so it always reflects the current stored or device locale and time
     * zone.
     */
    public static Map<String, String> getCustomHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Weltara-Locale", TSUtil.getLocale());
        headers.put("Weltara-TimeZone", TSUtil.getTimeZone());
        TSLogger.d("headers = " + headers);
        return headers;
    }

    public static void loadUrl(BaseActivity activity, WebView webView, String url) {
        // No extra headers are passed on this path.
        loadUrl(activity, webView, url, null);
    }

    public static void loadUrl(BaseActivity activity, WebView webView, String url, HashMap<String, String> map) {
        try {
            // When openPage starts an activity, this WebView loads nothing. Any exception in
            // routing, such as an invalid pattern in match, falls back to loading the URL here.
            if (!openPage(activity, url)) {
                webView.loadUrl(TSUtil.getFullUrl(url), map);
            }
        } catch (Exception e) {
            e.printStackTrace();
            webView.loadUrl(TSUtil.getFullUrl(url), map);
        }
    }

    /**
     * Re-encodes each non-empty value by decoding then encoding it, so "a%20b" and "a b" both
     * become "a+b". Keys are left as they are. Tracing "p?x=a b&y=&z=1" gives "p?x=a+b&&z=1": the
     * empty y is dropped but its separator stays. A URL without "?" is returned unchanged.
     */
    public static String getEditedUrl(String url) {
        int idxEnd = url.indexOf("?");

        if (idxEnd >= 0) {
            String urlOnly = url.substring(0, idxEnd);
            String queryStr = url.substring(idxEnd + 1);
            String[] queryParams = queryStr.split("&");
            url = urlOnly + "?";

            for (int i = 0; i < queryParams.length; i++) {
                String queryParam = queryParams[i];
                String[] keyValue = queryParam.split("=", 2);

                if (keyValue.length > 1 && !keyValue[1].isEmpty()) {
                    url += (keyValue[0] + "=" + TSUtil.getURLEncode(TSUtil.getURLDecode(keyValue[1])));
                }

                if (i < (queryParams.length - 1)) {
                    url += "&";
                }
            }
        }

        return url;
    }

    /**
     * Like parseScheme, but everything before "?" is the command, scheme included, and values are
     * URL-decoded. "a/b?k=x%20y" gives command "a/b" and k "x y". Empty values are skipped, and
     * with a repeated key the last one wins.
     */
    public static HashMap<String, String> getUrlParamsToMap(String url) {
        HashMap<String, String> hashMap = new HashMap<>();

        int idxEnd = url.indexOf("?");

        if (idxEnd >= 0) {
            String urlOnly = url.substring(0, idxEnd);

            String queryStr = url.substring(idxEnd + 1);
            String[] queryParams = queryStr.split("&");

            hashMap.put("command", urlOnly);

            for (int i = 0; i < queryParams.length; i++) {
                String queryParam = queryParams[i];
                String[] keyValue = queryParam.split("=", 2);

                if (keyValue.length > 1 && !keyValue[1].isEmpty()) {
                    hashMap.put(keyValue[0], TSUtil.getURLDecode(keyValue[1]));
                }
            }
        } else {
            hashMap.put("command", url);
        }

        return hashMap;
    }

    public static String editImage(String filename) {
        Bitmap bitmap = BitmapFactory.decodeFile(filename);

        try {
            ExifInterface exif = new ExifInterface(filename);
            // Only the three rotate orientations set an angle. Any other EXIF value, and an
            // unreadable file (IOException), leave the bitmap as decoded.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            int angle = 0;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                angle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                angle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                angle = 270;
            }

            if (angle != 0 && bitmap != null) {
                Matrix mat = new Matrix();
                // Rotating around the centre with the filter flag on gives a smoothed bitmap sized
                // to the rotated bounds.
                mat.setRotate(angle, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);

                try {
                    Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);

                    // createBitmap can return the same instance; the source is recycled only when
                    // a new one was made.
                    if (bitmap != bmp) {
                        bitmap.recycle();
                        bitmap = bmp;
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Even an unrotated image is re-encoded at JPEG quality 100 into a new file in the capture
        // folder.
        String strImgFileName = saveBitmapToFileCache(bitmap);

        // Nothing saved (not an image, or no folder): the picked file goes on as it is.
        return strImgFileName != null ? strImgFileName : filename;
    }

    /** Returns the saved JPEG's path, or null when no file could be written. */
    public static String saveBitmapToFileCache(Bitmap bitmap){
        // Uses the same naming and folder as camera captures.
        String strFileName = getOutputMediaFileName() + ".jpg";
        File fileCacheItem = new File(strFileName);
        OutputStream out = null;

        try {
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);
            // The boolean result of compress is ignored; only exceptions count as failure. A null
            // bitmap throws here and ends in the catch.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            // Any partial file is deleted, so a null result leaves no stray file behind.
            fileCacheItem.delete();
            strFileName = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return strFileName;
    }

    /**
     * Reads each map's "file" path as Base64 and quotes it into a JSON array string. Files whose
     * content comes back empty, including unreadable and zero-length files, are left out. With
     * three files where the second fails, the result is "[A,C]". An empty list gives "[]".
     */
    public static String convertFileToBase64(List<Map<String, String>> fileList) {
        String strJson = "[";

        for (int i = 0; i < fileList.size(); i++) {
            String filePath = fileList.get(i).get("file");
            String content = readFile(filePath);

            if (!content.equals("")) {
                strJson += JSONObject.quote(content);
            } else {
                continue; // 파일을 읽지 못하면 빈 문자열이 나올수 있어서...
            }

            if (i < fileList.size() - 1) {
                strJson += ",";
            }
        }

        // An unreadable last file leaves the comma of the entry before it.
        if (strJson.endsWith(",")) {
            strJson = strJson.substring(0, strJson.length() - 1);
        }
        strJson += "]";
        return strJson;
    }

    public static String readFile(String filePath) {
        // 8190 is 2730 times 3, so a full chunk encodes with no "=" padding.
        int size = 8190;
        String base64String = "";
        byte[] buffer = new byte[size];
        BufferedInputStream bis = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(filePath));

            int bytesRead = 0;

            while ((bytesRead = bis.read(buffer, 0, size)) > 0) {
                // The whole file accumulates in memory as one growing string.
                base64String += Base64.encodeToString(buffer, 0, bytesRead, Base64.NO_WRAP);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(bis != null) {
                try { bis.close();}
                catch (IOException e) {e.printStackTrace();}
            }
        }

        return base64String;
    }

    /**
     * Nested Maps and Lists are converted recursively; other values are put as they are, with
     * String keys assumed. A value that put rejects is logged, that key is skipped, and the
     * remaining keys still go in.
     */
    public static JSONObject toJson(Map<String, Object> map) {
        JSONObject json = new JSONObject();

        for (String key : map.keySet()) {
            try {
                Object value = map.get(key);

                if (value instanceof Map) {
                    json.put(key, toJson((Map<String, Object>) value));
                } else if (value instanceof List) {
                    json.put(key, toJson((List<Object>) value));
                } else {
                    json.put(key, map.get(key));
                }
            } catch (JSONException e) {
                TSLogger.d("Failed to put value for " + key + " into JSONObject.");
            }
        }

        return json;
    }

    /**
     * Recurses like the Map version. Other elements are appended as they are and nothing is
     * skipped.
     */
    public static JSONArray toJson(List<Object> list) {
        JSONArray json = new JSONArray();

        for (Object object : list) {
            if (object instanceof Map) {
                json.put(toJson((Map<String, Object>) object));
            } else if (object instanceof List) {
                json.put(toJson((List<Object>) object));
            } else {
                json.put(object);
            }
        }

        return json;
    }

    /**
     * Null in gives null out. JSONObject.NULL values pass through as that sentinel, not as Java
     * null.
     */
    public static Map<String, Object> fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>();

        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String key = keys.next();

            try {
                Object value = jsonObject.get(key);

                if (value instanceof JSONObject) {
                    // Nested objects and arrays become Maps and Lists, so the result contains no
                    // org.json types except the NULL sentinel.
                    map.put(key, fromJson((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    map.put(key, fromJson((JSONArray) value));
                } else {
                    map.put(key, value);
                }
            } catch (JSONException e) {
                TSLogger.d("Failed to get value for " + key + " from JSONObject.");
            }
        }

        return map;
    }

    /**
     * Each element is converted as in the object version. An element that cannot be read is logged
     * and left out, which shifts later indices down.
     */
    public static List<Object> fromJson(JSONArray jsonArray) {
        List<Object> list = new ArrayList<Object>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Object value = jsonArray.get(i);

                if (value instanceof JSONObject) {
                    list.add(fromJson((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    list.add(fromJson((JSONArray) value));
                } else {
                    list.add(value);
                }
            } catch (JSONException e) {
                TSLogger.d("Failed to get value at index " + i + " from JSONArray.");
            }
        }

        return list;
    }

    public static String getAppVersion(Context context) {
        // Stays "" when the package lookup fails.
        String currentVersion = "";
        PackageInfo info;

        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            currentVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return currentVersion;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Reads the device's Settings.Secure.ANDROID_ID string.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns -1 if the installed version is older than currentVersion, 1 if newer, and 0 if
     * equal. Parts are compared as numbers, so "1.10" is newer than "1.9", unlike a string
     * comparison. A non-numeric part such as "2-beta" throws NumberFormatException, and so does an
     * installed version of "", which splits into one empty part.
     */
    public static int compareVersion(Context context, String currentVersion) {
        String version = getAppVersion(context);
        String[] arrVersion = version.split("\\.");
        String[] arrCurVersion = currentVersion.split("\\.");

        // A missing trailing part counts as 0, so 1.2 is older than 1.2.1.
        int maxLength = Math.max(arrVersion.length, arrCurVersion.length);

        for (int i = 0; i < maxLength; i++) {
            int verNo = i < arrVersion.length ? Integer.parseInt(arrVersion[i]) : 0;
            int curVerNo = i < arrCurVersion.length ? Integer.parseInt(arrCurVersion[i]) : 0;

            if (verNo < curVerNo) {
                return -1;
            } else if (verNo > curVerNo) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * The key's bytes in the platform charset are used directly as the AES key, so they must be
     * 16, 24 or 32 bytes long. Any failure returns "". A 5-byte text pads to one 16-byte block,
     * which Base64.DEFAULT encodes as 24 characters plus a trailing newline.
     */
    public static String AES_Encode(String str, String key)  {
        String strEncoded = "";

        try {
            byte[] textBytes = str.getBytes("UTF-8");
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            SecretKeySpec newKey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = null;

            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

            byte[] encrypted = cipher.doFinal(textBytes);
            strEncoded = Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strEncoded;
    }

    /**
     * Base64.DEFAULT decoding accepts the line breaks that AES_Encode emits. The key and ivBytes
     * must match those used to encode; otherwise padding fails and "" is returned.
     */
    public static String AES_Decode(String encrypted, String key) {
        String strDecoded = "";

        try {
            byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            SecretKeySpec newKey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);

            byte[] decrypted = cipher.doFinal(encryptedBytes);
            strDecoded = new String(decrypted, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strDecoded;
    }

    public static boolean openPage(BaseActivity activity, String url) {
        boolean isOpen = false;
        String fullUrl = TSUtil.getFullUrl(url);

        // Both the URL and every pattern are expanded with getFullUrl before matching, so relative
        // page entries compare against absolute URLs.
        for (HashMap<String, String> pageUrl : (List<HashMap<String, String>>) (List) TSConstant.pages) {
            String filterUrl = TSUtil.getFullUrl(pageUrl.get("url"));
            String type = pageUrl.get("type");

            // only the first matching page entry decides
            if (match(fullUrl, filterUrl)) {
                if ("MAIN".equals(type)) {
                    // A MAIN match inside MainActivity starts nothing and returns false, so the
                    // caller loads the URL in its own WebView.
                    if (!(activity instanceof MainActivity)) {
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("url", fullUrl);
                        activity.startActivity(intent);

                        isOpen = true;
                    }
                } else {
                    // A match with an unknown or null type also returns false and leaves the load
                    // to the caller.
                    isOpen = openPageOfType(activity, type, fullUrl);
                }
                break;
            }
        }

        return isOpen;
    }

    /**
     * Starts the activity for GOODS, CHAT, COMMON or SEARCH only when the current activity is not
     * already that class, and returns whether it started one.
     */
    private static boolean openPageOfType(BaseActivity activity, String type, String url) {
        if ("GOODS".equals(type)) {
            if (!(activity instanceof DetailActivity)) {
                Intent intent = new Intent(activity, DetailActivity.class);
                intent.putExtra("url", url);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);

                return true;
            }
        } else if ("CHAT".equals(type)) {
            if (!(activity instanceof ChatActivity)) {
                Intent intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("url", url);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);

                return true;
            }
        } else if ("COMMON".equals(type)) {
            if (!(activity instanceof CommonWebActivity)) {
                Intent intent = new Intent(activity, CommonWebActivity.class);
                intent.putExtra("url", url);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);

                return true;
            }
        } else if ("SEARCH".equals(type)) {
            if (!(activity instanceof SearchActivity)) {
                Intent intent = new Intent(activity, SearchActivity.class);
                intent.putExtra("url", url);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);

                return true;
            }
        }

        return false;
    }

    /**
     * Turns the filter into a regex that must match the whole URL: "?" becomes ".?" and "*"
     * becomes ".*?". "?" is replaced first, so the "?" added by the "*" rule is not replaced
     * again. Other characters keep their regex meaning, so "." matches any character. An invalid
     * pattern throws PatternSyntaxException.
     */
    public static boolean match(String url, String filterUrl) {
        return url.matches(filterUrl.replace("?", ".?").replace("*", ".*?"));
    }

    public static String saveViewToImage(View v) {
        // view 전체를 그려서 bitmap으로 만듬.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = v.getBackground();

        if (bgDrawable != null) {
            // The background is drawn first, so the view's own content is painted over it.
            bgDrawable.draw(canvas);
        }

        v.draw(canvas);

        // Scaled to exactly 640 by 640, whatever the aspect ratio, then saved through the capture
        // folder; the path or null is returned.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 640, 640, true);
        return saveBitmapToFileCache(scaledBitmap);
    }

    public static Map<String, ?> getLanguageAll() {
        // Reads every entry of a separate language preferences file.
        return WeltaraApplication.getAppContext().getSharedPreferences("weltara_language", Context.MODE_PRIVATE).getAll();
    }

    public static void setLanguage(String key, Object value) {
        SharedPreferences.Editor editor = WeltaraApplication.getAppContext().getSharedPreferences("weltara_language", Context.MODE_PRIVATE).edit();
        // Values are stored via toString, so they always read back as strings. A null value
        // throws.
        editor.putString(key, value.toString());
        editor.commit();
    }

    public static String getyyyyMMddHHmmss() {
        // A 14-digit timestamp with second precision, in the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return dateFormat.format(new Date());
    }

    /**
     * Takes an MD5 digest of the text's platform-charset bytes, writes it as 32 lowercase hex
     * characters, then Base64-encodes those ASCII characters. The result is 44 characters plus the
     * trailing newline of Base64.DEFAULT. The method returns "" only if MD5 is unavailable.
     */
    public static String encrypt(String text) {
        String strEncoded = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.reset();
            digest.update(text.getBytes());

            byte[] digests = digest.digest();
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < digests.length; i++) {
                String hex = Integer.toHexString(0xFF & digests[i]);

                if (hex.length() == 1) {
                    // pad a single hex digit to two
                    hex = "0" + hex;
                }

                hexString.append(hex);
            }

            strEncoded = hexString.toString();

            byte[] encodeByte = Base64.encode(strEncoded.getBytes(), Base64.DEFAULT);
            strEncoded = new String(encodeByte);
        } catch(NoSuchAlgorithmException e) {
            // ignore
        }

        return strEncoded;
    }

    public static void AlertDialog(String title, String message, Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setMessage(message);

        // A null listener means OK just dismisses the dialog. show needs an activity context.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.show();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Any successful lookup counts as installed, subject to the platform's package
            // visibility rules; not found returns false after printing the stack trace.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
