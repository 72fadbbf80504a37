/*
 * Drives the camera screen against two shadowed cameras, a shadowed MediaRecorder and the fake
 * media store. The tests check the recording size, the time limit and pause rules, clip deletion,
 * camera switching and the refusal of unsupported resolutions. The record helper starts each clip
 * and writes a small file at the recorder's output path, keeping that path in a field so teardown
 * deletes the file. The first test runs end to end: from a web page's custom URL, through
 * recording and the gallery, to the page's JavaScript callback and an upload to the test server.
 */
package com.weltara.app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltara.app.WebHost;
import com.weltara.app.camera.camera.CameraActivityV30v1;
import com.weltara.app.camera.gallery.GalleryActivity;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.app.util.TSUtil;
import com.weltara.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private WebHost host;
    /**
     * Set by record and read by assertions and by teardown; stays null in a test that never starts
     * recording.
     */
    private String clip;

    @Before
    public void start() throws Exception {
        host = new WebHost();
        // Both cameras offer 1280x720 and 1920x1080, so full HD is available.
        CameraHost.cameras("1280x720,1920x1080");
        CameraHost.mediaStore();
    }

    @After
    public void stop() {
        host.server.stop();
        if (clip != null) {
            new File(clip).delete();
        }
    }

    @Test
    public void recordsAClipAndHandsTheChosenListToThePage() throws Exception {
        // The shop's own MainActivity, a different class from the camera module's menu in this
        // package.
        com.weltara.app.activity.MainActivity shop = host.launch(com.weltara.app.activity.MainActivity.class, new Intent());
        // Gives the page time to load before its WebView is looked up.
        host.run(200);
        WebView page = WebHost.webViews(shop).get(0);
        // The camera opens through the page's URL handler: the url parameter is the upload path
        // the server must later see, and callback names the JavaScript function that receives the
        // result.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "weltara://callOpenCamera?type=VIDEO&url=%2Fapp%2Fv1%2FvideoUpload%3Fseq%3D7&callback=onVideo");
        assertTrue(host.runUntil(() -> host.top() instanceof CameraActivityV30v1, 3000));
        CameraActivityV30v1 camera = host.top();
        ShadowMediaRecorder recorder = record(camera);
        // Of the two offered sizes the recorder gets 1920x1080, at 30 fps.
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(1080, recorder.getVideoHeight());
        assertEquals(30, recorder.getVideoFrameRate());
        // Clip names are tr followed by 12 digits, in the folder the gallery lists.
        assertTrue(clip, clip.matches("/sdcard/Weltara/tr\\d{12}\\.mp4"));
        TextView time = camera.findViewById(R.id.txtReTime3);
        // The label shows elapsed time over the one-minute limit; up to 6000 ms is allowed for it
        // to reach three seconds.
        assertTrue(host.runUntil(() -> time.getText().toString().equals("00:03 / 01:00"), 6000));
        camera.findViewById(R.id.btnRec3).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // The scan request goes out as a broadcast; mediaScanner indexes the clip so the gallery
        // can list it.
        mediaScanner();

        // Next opens the gallery, where the fresh clip, dated with the current time, is the top
        // row.
        camera.findViewById(R.id.next_btn).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof GalleryActivity, 3000));
        GalleryActivity gallery = host.top();
        ListView list = gallery.findViewById(R.id.gallery_list);
        assertEquals(new File(clip).getName(), list.getAdapter().getItem(0));
        CameraHost.pick(gallery, 0);
        gallery.findViewById(R.id.gallery_button_done).performClick();
        // Done sends the chosen list back to the page: the server sees the upload, the onVideo
        // callback gets the clip's name in msg, and the shop screen is on top again.
        assertTrue(host.runUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("onVideo("), 5000));
        assertTrue(host.server.requests().contains("POST /app/v1/videoUpload"));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("\"msg\":\"" + new File(clip).getName()));
        assertSame(shop, host.top());
    }

    @Test
    public void keepsTheTimeRulesAcrossPauseAndResume() throws Exception {
        // Launched straight, with no web page behind it.
        CameraActivityV30v1 camera = host.launch(CameraActivityV30v1.class, new Intent());
        ShadowMediaRecorder recorder = record(camera);
        View next = camera.findViewById(R.id.next_btn);
        View pause = camera.findViewById(R.id.btnPause3);
        TextView label = camera.findViewById(R.id.txtRecording3);
        TextView time = camera.findViewById(R.id.txtReTime3);
        // Setting the count skips the wait; at 3 seconds stop is refused with the minimum-length
        // toast, recording goes on and next stays hidden.
        ReflectionHelpers.setField(camera, "elapsedSeconds", 3);
        camera.findViewById(R.id.btnRec3).performClick();
        assertEquals(TSLocaleString.getVideoMinSeconds(), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(View.GONE, next.getVisibility());

        // Paused, the label reads the pause text and the pause button hides.
        pause.performClick();
        assertEquals(TSLocaleString.getPause(), label.getText().toString());
        assertEquals(View.GONE, pause.getVisibility());
        host.run(1500);
        // 1.5 s of pause leaves the count at 3, so the timer does not advance while paused.
        assertEquals(3, (int) ReflectionHelpers.getField(camera, "elapsedSeconds"));

        // While paused the record button resumes rather than stops, and the pause button returns.
        camera.findViewById(R.id.btnRec3).performClick();
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // At 59 the next tick reaches the one-minute limit: the clip ends by itself, the recorder
        // is released, and the screen shows the ended state with next and delete visible and pause
        // hidden.
        ReflectionHelpers.setField(camera, "elapsedSeconds", 59);
        assertTrue(host.runUntil(() -> time.getText().toString().equals("00:59 / 01:00"), 3000));
        assertTrue(host.runUntil(() -> next.getVisibility() == View.VISIBLE, 3000));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(TSLocaleString.getVidePlayTime(), label.getText().toString());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btnDel3).getVisibility());
        assertEquals(View.GONE, pause.getVisibility());
    }

    @Test
    public void deletesTheClipWithTheStoredLabelsAndSwitchesCamera() throws Exception {
        // The message set the shop app stored; none is held yet when the camera module starts.
        TSLocaleString.setLocale(null);
        // With no locale and an empty message map, the dialog's texts can only come from the
        // labels set below.
        TSLocaleString.setMessages(new HashMap<>());
        TSUtil.setLanguage("app.common.video.edit.delete", "Delete the clip?");
        TSUtil.setLanguage("app.common.yes", "Yes");
        TSUtil.setLanguage("app.common.no", "No");
        // Opens the camera through the menu's handler, called directly with no view.
        host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN)).btn_Camera(null);
        assertTrue(host.runUntil(() -> host.top() instanceof CameraActivityV30v1, 3000));
        CameraActivityV30v1 camera = host.top();
        record(camera);
        // Four seconds is long enough for stop to end the clip.
        ReflectionHelpers.setField(camera, "elapsedSeconds", 4);
        camera.findViewById(R.id.btnRec3).performClick();
        camera.findViewById(R.id.btnDel3).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The message starts with the stored text and may carry more after it.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Delete the clip?"));
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // No keeps the clip; host.step runs the dismiss before the checks.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        assertFalse(dialog.isShowing());
        assertTrue(new File(clip).exists());
        camera.findViewById(R.id.btnDel3).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertFalse(new File(clip).exists());
        assertEquals(TSLocaleString.getDelete(), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, camera.findViewById(R.id.btnDel3).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.next_btn).getVisibility());
        assertEquals("", ((TextView) camera.findViewById(R.id.txtRecording3)).getText().toString());

        // Keeps the back camera to check that the switch releases it.
        Camera back = ReflectionHelpers.getField(camera, "camera");
        camera.findViewById(R.id.btnCameraCh3).performClick();
        // The switch is followed by a recreated surface, after which the newly opened camera is
        // previewing.
        CameraHost.surface(camera, true);
        assertTrue(shadowOf(back).isReleased());
        // CameraHost made camera 1 face front, so it is the last camera opened.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).isPreviewing());
    }

    @Test
    public void refusesToRecordWithoutFullHd() {
        // Replaces the offered video sizes with ones that lack 1920x1080.
        CameraHost.cameras("1280x720,640x480");
        CameraActivityV30v1 camera = host.launch(CameraActivityV30v1.class, new Intent());
        CameraHost.surface(camera, false);
        // Record then shows the unsupported-resolution toast, makes no MediaRecorder and leaves
        // the idle controls: pause hidden, camera switch visible.
        camera.findViewById(R.id.btnRec3).performClick();
        assertEquals(TSLocaleString.getNotSupportedResolution(), ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(camera, "mediaRecorder"));
        assertEquals(View.GONE, camera.findViewById(R.id.btnPause3).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btnCameraCh3).getVisibility());
    }

    @Test
    public void recordsAtTheWidePreviewSizeWithoutVideoSizesAndEndsTheClipInTheBackground() throws Exception {
        // Camera 0 loses its video sizes, so the screen falls back to the preview sizes, where
        // 1920x1080 is the widest.
        Camera device = Camera.open(0);
        device.getParameters().set("preview-size-values", "640x480,1920x1080");
        device.getParameters().remove("video-size-values");
        device.release();
        CameraActivityV30v1 camera = host.launch(CameraActivityV30v1.class, new Intent());
        ShadowMediaRecorder recorder = record(camera);
        // The preview and the recording both take width 1920.
        Camera.Size preview = ((Camera) ReflectionHelpers.getField(camera, "camera")).getParameters().getPreviewSize();
        assertEquals(1920, preview.width);
        assertEquals(1920, recorder.getVideoWidth());

        // Going to the background ends the clip, and the screen shows it ended.
        camera.surfaceDestroyed(shadowOf((SurfaceView) camera.findViewById(R.id.camera3view)).getFakeSurfaceHolder());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.next_btn).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.btnPause3).getVisibility());
    }

    /** Starts a recording with the preview up, and writes the clip as the recorder does. */
    private ShadowMediaRecorder record(CameraActivityV30v1 camera) throws Exception {
        // The preview surface is created before the record click.
        CameraHost.surface(camera, false);
        camera.findViewById(R.id.btnRec3).performClick();
        // The screen's MediaRecorder is read from its field to reach its shadow.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(camera, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        clip = recorder.getOutputPath();
        // Writes 2048 zero bytes at the output path, so the file exists for the scanner, the
        // gallery and the delete checks.
        Files.write(new File(clip).toPath(), new byte[2048]);
        return recorder;
    }

    /** The media scanner's part: indexes each file the app asks it to scan. */
    private static void mediaScanner() {
        // Reads every broadcast the app sent; only scan requests for files that exist are indexed.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && new File(intent.getData().getPath()).exists()) {
                // Dated with the current time in seconds, so it sorts as the newest row.
                CameraHost.addVideo(intent.getData().getPath(), System.currentTimeMillis() / 1000);
            }
        }
    }
}
