/*
 * Tests for the page's camera and gallery commands. Each test sends a command link to
 * MainActivity's WebView and then plays the part of the picker, camera or editor it starts. After
 * that it checks the upload request and the script called back into the page. When the command has
 * a url, the files are posted there, and the callback gets JSON entries whose fullPath is fetched
 * to compare bytes. Without a url the files come back to the page as Base64 strings. Test files
 * are written under public external storage, and a result goes to whichever WebView is on top,
 * such as an open layer.
 */
package com.weltara.app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.erikagtierrez.multiple_media_picker.Gallery;
import com.weltara.app.WebHost;
import com.weltara.app.camera.camera.CameraActivityV30v1;
import com.weltara.app.util.TSUtil;
import com.weltara.beta.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PageUploadTest {
    /**
     * Encoded once so the upload path survives as a single query parameter of the command. After
     * one decode the app holds "/api/review/upload?goodsSeq=7&memo=a%20b", as asserted later.
     */
    private static final String UPLOAD = URLEncoder.encode("/api/review/upload?goodsSeq=7&memo=a%20b");
    private WebHost host;
    private MainActivity main;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        host = new WebHost();
        // MainActivity is launched directly, and setUp waits until its first page has loaded.
        main = host.launch(MainActivity.class, new Intent());
        webView = main.findViewById(R.id.webview);
        assertTrue(host.runUntil(() -> host.pages.size() > 0, 5000));
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void cameraRollImagesAreUploadedToThePageUrlAndTheCallbackGetsTheServerData() throws Exception {
        // A 40x30 JPEG in Pictures that the gallery will return.
        File picked = image(Environment.DIRECTORY_PICTURES, "shoe.jpg");
        page("callOpenCameraRoll?type=IMAGE&max=2&url=" + UPLOAD + "&callback=onUp");
        assertTrue(host.runUntil(() -> host.top() instanceof Gallery, 3000));
        Intent request = host.top().getIntent();
        // The picker mode follows the type: 2 here for IMAGE, 3 for VIDEO and 1 with no type, as
        // the other tests assert. maxSelection follows max.
        assertEquals(2, request.getIntExtra("mode", 0));
        assertEquals(2, request.getIntExtra("maxSelection", 0));
        pick(list(picked.getPath()));

        // The callback receives a JSON array with one entry per file, and the first entry is
        // checked.
        JSONObject file = callbackData("onUp").getJSONObject(0);
        assertTrue(host.server.requests().contains("POST /api/review/upload"));
        assertEquals("image/jpeg", file.getString("contentType"));
        // msg names the file under the Weltara folder of external storage. The bytes sent there
        // must equal what the server stored.
        File sent = new File(Environment.getExternalStoragePublicDirectory(""), "Weltara/" + file.getString("msg"));
        assertArrayEquals(Files.readAllBytes(sent.toPath()), stored(file));
        // A width of 40 shows the image was uploaded at its original size.
        assertEquals(40, BitmapFactory.decodeByteArray(stored(file), 0, stored(file).length).getWidth());
    }

    @Test
    public void editedCameraCaptureIsUploaded() throws Exception {
        page("callOpenCamera?type=IMAGE&edit=true&url=" + UPLOAD + "&callback=onUp");
        // The capture intent asks the camera to write to a content URI.
        ShadowActivity.IntentForResult capture = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals("content", ((android.net.Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // The JPEG is written at main.fileName + ".jpg" as if the camera had saved it, and then
        // RESULT_OK is delivered for the captured intent.
        write(new File(main.fileName + ".jpg"), jpeg());
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(host.runUntil(() -> host.top() instanceof ImageEditActivity, 3000));
        ImageEditActivity edit = host.top();
        edit.findViewById(R.id.button_save).performClick();
        // The editor returns the path of the edited file in the "file" extra, and that file is
        // what gets uploaded.
        String edited = shadowOf(edit).getResultIntent().getStringExtra("file");

        JSONObject file = callbackData("onUp").getJSONObject(0);
        assertTrue(host.top() instanceof MainActivity);
        assertArrayEquals(Files.readAllBytes(new File(edited).toPath()), stored(file));
        // The capture was 40 wide, but the edited file is 640 wide.
        assertEquals(640, BitmapFactory.decodeFile(edited).getWidth());
    }

    @Test
    public void recordedVideosAreUploadedAsVideo() throws Exception {
        // 3000 random bytes under a non-ASCII name, which must come back unchanged in msg.
        File clip = bytes(Environment.DIRECTORY_MOVIES, "영상.mp4", 3000);
        page("callOpenCamera?type=VIDEO&url=" + UPLOAD + "&callback=onUp");
        assertTrue(host.runUntil(() -> host.top() instanceof CameraActivityV30v1, 3000));
        ((CameraActivityV30v1) host.top()).setResultActivity(list(clip.getPath()));

        JSONObject file = callbackData("onUp").getJSONObject(0);
        assertEquals("video/mp4", file.getString("contentType"));
        assertEquals("영상.mp4", file.getString("msg"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), stored(file));
    }

    @Test
    public void withoutUrlTheFilesGoToThePageAsBase64() throws Exception {
        // 20000 bytes, uploaded nowhere. The page gets them Base64-encoded, and no POST may reach
        // the server.
        File clip = bytes(Environment.DIRECTORY_MOVIES, "clip.mp4", 20000);
        page("callOpenCameraRoll?type=VIDEO&callback=onFiles");
        assertTrue(host.runUntil(() -> host.top() instanceof Gallery, 3000));
        assertEquals(3, host.top().getIntent().getIntExtra("mode", 0));
        pick(list(clip.getPath()));

        JSONArray files = callbackData("onFiles");
        assertEquals(1, files.length());
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Base64.decode(files.getString(0), Base64.DEFAULT));
        assertFalse(host.server.requests().stream().anyMatch(r -> r.startsWith("POST")));
    }

    @Test
    public void pickerRequestsFollowTheCommandsParameters() {
        // With edit=true the picker is limited to one item under request code 10008, whatever max
        // says.
        page("callOpenCameraRoll?type=IMAGE&edit=true&max=5&url=" + UPLOAD + "&callback=onUp");
        ShadowActivity.IntentForResult edit = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(10008, edit.requestCode);
        assertEquals(1, edit.intent.getIntExtra("maxSelection", 0));
        // The app keeps the upload path once decoded, so its own query is still encoded.
        assertEquals("/api/review/upload?goodsSeq=7&memo=a%20b", main.uploadUrl);
        host.step();
        page("callOpenCameraRoll?max=0&callback=onUp");
        ShadowActivity.IntentForResult all = shadowOf(main).peekNextStartedActivityForResult();
        // Plain picking uses request code 10001. max=0 becomes a limit of 10, and the missing type
        // gives mode 1.
        assertEquals(10001, all.requestCode);
        assertEquals(1, all.intent.getIntExtra("mode", 0));
        assertEquals(10, all.intent.getIntExtra("maxSelection", 0));
        host.step();
        page("callOpenCamera?callback=onUp");
        Intent chooser = shadowOf(main).peekNextStartedActivityForResult().intent;
        // callOpenCamera without a type offers a chooser instead of one capture intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void uploadResultsGoWhereThePageAsked() throws Exception {
        // getUrlParamsToMap puts the path under "command" and decodes query values, so "a%20b"
        // becomes "a b". A path without a query gives only "command".
        HashMap<String, String> params = TSUtil.getUrlParamsToMap(java.net.URLDecoder.decode(UPLOAD));
        assertEquals("/api/review/upload", params.get("command"));
        assertEquals("7", params.get("goodsSeq"));
        assertEquals("a b", params.get("memo"));
        assertEquals("/api/up", TSUtil.getUrlParamsToMap("/api/up").get("command"));

        File clip = bytes(Environment.DIRECTORY_MOVIES, "clip.mp4", 10);
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        // With no url and no callback a picked file runs no script. With a callback set, a
        // cancelled result runs none either. After 200 ms the page's last script is unchanged.
        main.uploadUrl = null;
        main.uploadCallback = null;
        main.onActivityResult(10001, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", list(clip.getPath())));
        main.uploadCallback = "onUp";
        main.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        host.run(200);
        assertEquals(before, shadowOf(webView).getLastEvaluatedJavascript());

        // An open layer receives the upload result, and the main page does not.
        page("callOpenLayer?url=" + URLEncoder.encode("/layer/review"));
        WebView layer = main.layerWebViewList.get(0).getWebView();
        host.step();
        File shot = image(Environment.DIRECTORY_DCIM, "shot.jpg");
        main.uploadUrl = "/api/up?x=1";
        main.uploadCallback = "onUp";
        // A video and then an image. The callback entries keep the same order.
        main.onActivityResult(10001, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", list(clip.getPath(), shot.getPath())));
        assertTrue(host.runUntil(() -> String.valueOf(shadowOf(layer).getLastEvaluatedJavascript()).startsWith("onUp("), 5000));
        String script = shadowOf(layer).getLastEvaluatedJavascript();
        // Cutting 5 characters removes "onUp(", and the last character is the closing ")".
        JSONArray data = new JSONArray(script.substring(5, script.length() - 1));
        assertEquals("video/mp4", data.getJSONObject(0).getString("contentType"));
        assertEquals("image/jpeg", data.getJSONObject(1).getString("contentType"));
        byte[] image = stored(data.getJSONObject(1));
        assertEquals(40, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        assertEquals(before, shadowOf(webView).getLastEvaluatedJavascript());
    }

    /**
     * Simulates the page navigating to a command link, which the WebViewClient handles.
     */
    private void page(String command) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weltara://" + command);
    }

    private void pick(ArrayList<String> paths) {
        Activity picker = host.top();
        picker.setResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", paths));
        picker.finish();
    }

    /**
     * Waits for a script starting with "callback(" and parses its argument as a JSON array. For
     * "onUp([...])" the argument starts at index 4 + 1 = 5.
     */
    private JSONArray callbackData(String callback) throws Exception {
        assertTrue(host.runUntil(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(callback + "("), 5000));
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        return new JSONArray(script.substring(callback.length() + 1, script.length() - 1));
    }

    /**
     * Downloads the file the server stored, using the fullPath from the callback entry.
     */
    private byte[] stored(JSONObject file) throws Exception {
        try (InputStream in = new URL(file.getString("fullPath")).openStream()) {
            return in.readAllBytes();
        }
    }

    private static ArrayList<String> list(String... paths) {
        return new ArrayList<>(List.of(paths));
    }

    /**
     * A 40x30 solid red bitmap, encoded as JPEG at quality 90.
     */
    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static File image(String folder, String name) throws Exception {
        return write(new File(Environment.getExternalStoragePublicDirectory(folder), name), jpeg());
    }

    /**
     * Random is seeded with size, so the same size always gives the same bytes.
     */
    private static File bytes(String folder, String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return write(new File(Environment.getExternalStoragePublicDirectory(folder), name), data);
    }

    /**
     * Creates the folder first, because the public directory may not exist yet.
     */
    private static File write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }
}
