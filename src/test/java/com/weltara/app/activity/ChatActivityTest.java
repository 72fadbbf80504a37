package com.weltara.app.activity;

import static com.weltara.app.activity.ScriptRecorder.open;
import static com.weltara.app.activity.ScriptRecorder.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.erikagtierrez.multiple_media_picker.Gallery;
import com.sun.net.httpserver.HttpServer;
import com.weltara.app.WebHost;
import com.weltara.app.constant.TSConstant;
import com.weltara.beta.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class ChatActivityTest {
    private WebHost host;
    private ChatActivity chat;
    /**
     * The main chat WebView, apart from the webview_detail and webview_other panels, which tests
     * look up on their own.
     */
    private WebView page;

    @Before
    public void setUp() throws Exception {
        host = new WebHost();
        ScriptRecorder.initAsIntro(host.server);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /**
     * Starts the activity with the chat room URL on the test server, then blocks until that page
     * has loaded, so a test's first tap never races the initial load.
     */
    private void openChat() {
        // As page routing starts it (TSUtil.openPageOfType, CHAT).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("url", host.server.url() + "/chat/chatView?roomSeq=5")
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        chat = host.launch(ChatActivity.class, intent);
        page = chat.findViewById(R.id.webview);
        loaded("/chat/chatView?roomSeq=5");
    }

    private void loaded(String path) {
        // Fails the test if host.pages has not recorded the absolute URL (server base plus path)
        // within the 5000 ms given to runUntil.
        assertTrue(host.runUntil(() -> host.pages.contains(host.server.url() + path), 5000));
    }

    private void click(int id) {
        chat.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return chat.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) chat.findViewById(id)).getText().toString();
    }

    /**
     * Holds only the most recent evaluated script; checks for something evaluated earlier go
     * through scripts(page) instead.
     */
    private String last() {
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /** The started-for-result intent of the last click, kept from the host (no picker or camera runs). */
    private ShadowActivity.IntentForResult started() {
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        // Also takes the next entry off the application's started-activity queue, so that queue
        // does not carry this start into later checks.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started;
    }

    /** The media picker's answer: the chosen paths under "result". */
    private void pick(File... files) {
        // Tapping camera roll makes the activity start the picker, whose recorded intent the reply
        // is then matched to.
        click(R.id.layout_camera_roll);
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        // The reply carries RESULT_OK and the file paths as a string ArrayList under "result".
        shadowOf(chat).receiveResult(started().intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", paths));
    }

    private static File file(String folder, String name, byte[] content) throws Exception {
        // Files go in the public external folder named by the caller (Pictures or Movies here),
        // created first with mkdirs in case it does not exist yet.
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return file;
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x8 ARGB bitmap compressed as JPEG at quality 90 gives real JPEG bytes for the image
        // uploads.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Expected upload message, e.g. for seq 1 and IMAGE:
     * weltara.app.chat.sendMessage("<server>/common/file/download?fileSeq=1", 'IMAGE', '1'). The
     * URL is double-quoted by JSONObject.quote, while type and seq go in single quotes.
     */
    private String message(int seq, String type) {
        String fullPath = host.server.url() + "/common/file/download?fileSeq=" + seq;
        return "weltara.app.chat.sendMessage(" + JSONObject.quote(fullPath) + ", '" + type + "', '" + seq + "')";
    }

    private long messages() {
        // Counts every recorded sendMessage call, text or file, so tests can wait for a set number
        // of uploads to finish.
        return scripts(page).stream().filter(s -> s.startsWith("weltara.app.chat.sendMessage(")).count();
    }

    private static AlertDialog dialog() {
        // Null until a dialog has been shown, which is why the waits below check for null first.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void sendsTheTypedTextEscapedIntoThePage() {
        openChat();
        EditText input = chat.findViewById(R.id.edit_input);
        input.setText("It's 5\\6 \"cm\"\nok?");
        click(R.id.button_complete);
        // The input mixes a single quote, a backslash, double quotes and a newline. Inside the
        // single-quoted argument the quote becomes \', the backslash is doubled, the newline
        // becomes \n and the double quotes stay as they are.
        assertEquals("weltara.app.chat.sendMessage('It\\'s 5\\\\6 \"cm\"\\nok?', 'TEXT')", last());
        assertEquals("", input.getText().toString());
    }

    @Test
    public void searchModeSearchesWithTheChosenOrderAndStepsThroughResults() {
        openChat();
        click(R.id.button_search);
        // Search mode hides the title and the input bar and shows the search bar and the bottom
        // navigation.
        assertTrue(scripts(page).contains("weltara.app.chat.searchModeView()"));
        assertEquals(View.GONE, visibility(R.id.layout_title));
        assertEquals(View.VISIBLE, visibility(R.id.layout_search));
        assertEquals(View.VISIBLE, visibility(R.id.layout_bottom));
        assertEquals(View.GONE, visibility(R.id.layout_input));

        EditText search = chat.findViewById(R.id.edit_search);
        search.setText("size 'L'");
        // Enter submits the query; the trailing 0 is the default order, and the query's single
        // quotes are escaped as for typed text.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("weltara.app.chat.search('size \\'L\\'', 0)", last());
        click(R.id.button_option);
        assertEquals(View.VISIBLE, visibility(R.id.layout_option));
        // Choosing oldest and closing the options panel brings the search bar back and makes the
        // next search send order 1.
        click(R.id.radio_oldest);
        click(R.id.button_option_close);
        assertEquals(View.VISIBLE, visibility(R.id.layout_search));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("weltara.app.chat.search('size \\'L\\'', 1)", last());

        // The page reports the number of matches, which appears as the result text.
        open(page, "weltara://callSetSearchCnt?searchCnt=3");
        assertEquals("3", text(R.id.text_result));
        // Previous sends 1 and next sends 0 to the same page function.
        click(R.id.layout_previous);
        assertEquals("weltara.app.chat.previousAndMextSearch(1)", last());
        click(R.id.layout_next);
        assertEquals("weltara.app.chat.previousAndMextSearch(0)", last());

        // Closing search tells the page and puts back the title and input bar.
        click(R.id.button_close);
        assertEquals("weltara.app.chat.exitSearch()", last());
        assertEquals(View.VISIBLE, visibility(R.id.layout_title));
        assertEquals(View.VISIBLE, visibility(R.id.layout_input));
        assertEquals(View.GONE, visibility(R.id.layout_bottom));
    }

    @Test
    public void supplementMenuOpensCameraAndPickerAndRunsOrderAndCartScripts() {
        openChat();
        click(R.id.button_add);
        assertEquals(View.VISIBLE, visibility(R.id.layout_add));
        // The getIsScroll query is answered with "true". The activity then scrolls the page to the
        // bottom once the answer arrives, asynchronously, so the test waits for scrollBottom
        // rather than checking at once.
        assertTrue(WebHost.answerScript("javascript:weltara.app.chat.getIsScroll()", "true", page));
        assertTrue(host.runUntil(() -> "weltara.app.chat.scrollBottom()".equals(last()), 2000));

        click(R.id.layout_camera);
        ShadowActivity.IntentForResult camera = started();
        // The outer intent uses request code 10002 and carries the ACTION_IMAGE_CAPTURE intent
        // under EXTRA_INTENT; choosing an option closes the add menu.
        assertEquals(10002, camera.requestCode);
        Intent capture = camera.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertEquals(View.GONE, visibility(R.id.layout_add));

        // The menu is reopened before each option because choosing one hides it.
        click(R.id.button_add);
        click(R.id.layout_camera_roll);
        ShadowActivity.IntentForResult picker = started();
        // The picker uses request code 10001 and targets Gallery with mode extra 2.
        assertEquals(10001, picker.requestCode);
        assertEquals(Gallery.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(2, picker.intent.getIntExtra("mode", 0));

        click(R.id.button_add);
        click(R.id.layout_add_item);
        assertEquals("weltara.app.chat.goOrder()", last());
        click(R.id.button_add);
        click(R.id.layout_cart_request);
        assertEquals("weltara.app.chat.addGoodsCart()", last());
        assertEquals(View.GONE, visibility(R.id.layout_add));
    }

    @Test
    public void settingsAndOtherAccountOpenInTheirPanels() {
        openChat();
        click(R.id.button_custom);
        // The answer is JSON text, so the path arrives in quotes; the activity loads it in the
        // detail panel.
        assertTrue(WebHost.answerScript("javascript:weltara.app.chat.getSettingData()", "\"/chat/setting?roomSeq=5\"", page));
        loaded("/chat/setting?roomSeq=5");
        assertEquals(View.VISIBLE, visibility(R.id.layout_detail));
        assertEquals(View.GONE, visibility(R.id.button_detail_done));
        // A title command from the detail WebView sets that panel's own title.
        open(chat.findViewById(R.id.webview_detail), "weltara://callSetTitle?title=Settings");
        assertEquals("Settings", text(R.id.text_detail_title));
        click(R.id.button_detail_close);
        assertEquals(View.GONE, visibility(R.id.layout_detail));

        // Title and url arrive percent-encoded; the decoded relative /shop/12 loads in the other
        // panel under the title Seller shop.
        open(page, "weltara://callOpenChatOtherView?title=Seller%20shop&url=%2Fshop%2F12");
        loaded("/shop/12");
        assertEquals(View.VISIBLE, visibility(R.id.layout_other));
        assertEquals("Seller shop", text(R.id.text_other_title));
        click(R.id.button_other_close);
        assertEquals(View.GONE, visibility(R.id.layout_other));
    }

    @Test
    public void uploadsPickedAndCapturedFilesAndDownloadsOneUnderItsName() throws Exception {
        openChat();
        File shoe = file(Environment.DIRECTORY_PICTURES, "shoe.jpg", jpeg());
        File clip = file(Environment.DIRECTORY_MOVIES, "clip.mp4", "not really a video".getBytes(StandardCharsets.UTF_8));
        pick(shoe, clip);
        // Both uploads finish asynchronously. Once two messages have been sent, the server's
        // sequence numbers follow pick order: shoe is 1 (IMAGE), clip is 2 (VIDEO).
        assertTrue(host.runUntil(() -> messages() == 2, 5000));
        assertTrue(host.server.requests().contains("POST /api/chat/registSendImageUpload"));
        assertTrue(scripts(page).contains(message(1, "IMAGE")));
        assertTrue(scripts(page).contains(message(2, "VIDEO")));

        click(R.id.layout_camera);
        ShadowActivity.IntentForResult camera = started();
        // Nothing captures a photo here, so the test writes a JPEG at the path the activity chose
        // (its fileName plus .jpg) before reporting success with no data intent.
        Files.write(new File(chat.fileName + ".jpg").toPath(), jpeg());
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(host.runUntil(() -> messages() == 3, 5000));
        // The captured photo becomes the third upload, sent as IMAGE with seq 3.
        assertEquals(message(3, "IMAGE"), last());

        // The encoded url decodes to /common/file/download?fileSeq=2, the clip uploaded above, and
        // opens in the content panel.
        open(page, "weltara://callOpenChatDetailView?title=Clip&fileSeq=2&url=%2Fcommon%2Ffile%2Fdownload%3FfileSeq%3D2");
        assertEquals(View.VISIBLE, visibility(R.id.layout_content));
        assertEquals("Clip", text(R.id.text_content_title));
        loaded("/common/file/download?fileSeq=2");
        // The original name arrives only after the activity has asked the server's
        // downloadFileInfo about fileSeq 2.
        assertTrue(host.runUntil(() -> "clip.mp4".equals(originFileName()), 5000));
        assertTrue(host.server.requests().contains("GET /app/v1/downloadFileInfo?fileSeq=2"));

        // settleNextDownload performs the click and gives the enqueued request the chosen status.
        // On success the request points at the file's full download URL, saves under clip.mp4, and
        // a completion toast follows.
        DownloadManager.Request request = WebHost.settleNextDownload(chat, DownloadManager.STATUS_SUCCESSFUL, () -> click(R.id.layout_download));
        assertEquals(Uri.parse(host.server.url() + "/common/file/download?fileSeq=2"), shadowOf(request).getUri());
        assertEquals("clip.mp4", shadowOf(request).getDestination().getLastPathSegment());
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        // A failed download shows a different toast.
        WebHost.settleNextDownload(chat, DownloadManager.STATUS_FAILED, () -> click(R.id.layout_download));
        assertEquals("Downloading the image", ShadowToast.getTextOfLatestToast());
    }

    private String originFileName() {
        try {
            // The field is private, so it is read by reflection; a missing field fails the test as
            // an IllegalStateException around the cause.
            Field field = ChatActivity.class.getDeclaredField("originFileName");
            field.setAccessible(true);
            return (String) field.get(chat);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void noUrlShowsAnAlertThatClosesTheScreen() {
        // Started without a url extra, so nothing can load.
        chat = host.launch(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class));
        assertTrue(dialog().isShowing());
        assertEquals("Enter the URL", shadowOf(dialog()).getMessage().toString());
        // Confirming the alert finishes the activity within 2000 ms.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(chat::isFinishing, 2000));
    }

    @Test
    public void uploadAnswersOtherThan200GiveATextMessageOrTheServerMessage() throws Exception {
        openChat();
        AtomicReference<String> answer = new AtomicReference<>();
        // A second server on a loopback port chosen by the OS (port 0) serves whatever JSON answer
        // holds, always with HTTP status 200, so only the code fields in the body change.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Points the app's server URL at this server so the upload requests reach it.
            TSConstant.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
            File clip = file(Environment.DIRECTORY_MOVIES, "big.mp4", new byte[64]);
            // Outer code 200 wrapping an item with code 413: the item's msg is sent as a TEXT
            // message instead of a file message.
            answer.set("{\"code\":200,\"msg\":\"ok\",\"data\":[{\"code\":413,\"contentType\":\"video/mp4\","
                    + "\"fullPath\":\"\",\"msg\":\"File 'big.mp4' too large\",\"fileSeq\":0}]}");
            pick(clip);
            assertTrue(host.runUntil(() -> messages() == 1, 5000));
            // Unlike typed text, this text is double-quoted, so its single quotes are left as they
            // are.
            assertEquals("weltara.app.chat.sendMessage(\"File 'big.mp4' too large\", 'TEXT')", last());

            // Outer code 201: its msg appears in an alert and nothing is sent, so the message
            // count stays at 1.
            answer.set("{\"code\":201,\"msg\":\"Log in again\"}");
            pick(clip);
            assertTrue(host.runUntil(() -> dialog() != null && dialog().isShowing(), 5000));
            assertEquals("Log in again", shadowOf(dialog()).getMessage().toString());
            assertEquals(1, messages());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unknownFileShowsTheServerMessageAndPanelsYieldToChatLinksAndCart() {
        openChat();
        // fileSeq 99 is unknown to the host server, and the message it returns is shown in an
        // alert.
        open(page, "weltara://callOpenChatDetailView?title=Gone&fileSeq=99&url=%2Fchat%2Ffile%2F99");
        assertTrue(host.runUntil(() -> dialog() != null && dialog().isShowing(), 5000));
        assertEquals("No such file", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal take effect before the content panel is checked.
        host.step();
        assertEquals(View.GONE, visibility(R.id.layout_content));

        open(page, "weltara://callOpenChatOtherView?title=Buyer&url=%2Fshop%2F3");
        // A chat room link followed inside the other panel makes open report true; roomSeq=6 then
        // loads and both the other and content panels close.
        assertTrue(open(chat.findViewById(R.id.webview_other), host.server.url() + "/chat/chatView?roomSeq=6"));
        loaded("/chat/chatView?roomSeq=6");
        assertEquals(View.GONE, visibility(R.id.layout_other));
        assertEquals(View.GONE, visibility(R.id.layout_content));

        open(page, "weltara://callShowPopupCart?title=Added&msgBtn=Cart&url=%2Fcart");
        // The cart popup's button loads /cart, and on that page the input bar and search button
        // are hidden.
        click(R.id.button_cart);
        loaded("/cart");
        assertEquals(View.GONE, visibility(R.id.layout_input));
        assertEquals(View.GONE, visibility(R.id.button_search));
    }
}
