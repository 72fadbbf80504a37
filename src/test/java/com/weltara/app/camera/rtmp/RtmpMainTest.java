/*
 * Robolectric tests that launch the RTMP streaming activity through a WebHost with shadow cameras
 * and drive it by clicks. The main test opens a loopback ServerSocket as the stream target,
 * publishes with chosen settings, checks the publisher's private fields by reflection, stops,
 * switches cameras and applies a filter, then publishes to the closed port to check the error
 * toast. Cameras are set up through RtmpMenuTest.camera before each launch. The host's server is
 * stopped after each test.
 */
package com.weltara.app.camera.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.Spinner;

import com.seu.magicfilter.utils.MagicFilterType;
import com.weltara.app.WebHost;
import com.weltara.beta.R;

import net.ossrs.yasea.SrsCameraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class RtmpMainTest {
    private WebHost host;
    private RtmpMain main;

    @Before
    public void setUp() throws Exception {
        host = new WebHost();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void publishesStopsSwitchesCameraAndFilters() throws Exception {
        // Back camera 0 offers 960x540, and so does front camera 1.
        RtmpMenuTest.camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "1280x720,960x540", "1280x720");
        RtmpMenuTest.camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "1280x720,480x270,960x540,720x720", "1280x720");
        int port;
        // Ephemeral port on loopback with a backlog of 1; the 10 s timeout stops accept from
        // blocking forever if the publisher never connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            port = server.getLocalPort();
            String url = "rtmp://127.0.0.1:" + port + "/live/test";
            main = host.launch(RtmpMain.class, new Intent().putExtra("aspectratio", 1)
                    .putExtra("rtmp_url", url).putExtra("previewSize", new int[]{960, 540}));
            SrsCameraView cameraView = main.findViewById(R.id.glsurfaceview_camera);
            int width = main.getResources().getDisplayMetrics().widthPixels;
            // Camera view height is the screen width × 0.5625, the 9:16 ratio.
            assertEquals((int) (width * 0.5625), cameraView.getLayoutParams().height);
            assertTrue(host.runUntil(() -> previewing(cameraView), 5000));
            // The first preview is on camera 1, the front camera as set up above.
            assertEquals(1, cameraView.getCameraId());
            assertEquals(960, cameraView.getCamera().getParameters().getPreviewSize().width);

            View publish = main.findViewById(R.id.btnPublish);
            publish.performClick();
            AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
            choose(settings, R.id.spinnerResolution, "540p");
            choose(settings, R.id.spinnerBitrate, "700kbps");
            choose(settings, R.id.spinnerFps, "24");
            choose(settings, R.id.spinnerGop, "30");
            settings.findViewById(R.id.btn_ok).performClick();
            // Accepting the publisher's socket lets the connect step finish and post its toasts.
            try (Socket peer = server.accept()) {
                String connected = "Connected to " + url;
                assertTrue(host.runUntil(() -> connected.equals(ShadowToast.getTextOfLatestToast()), 5000));
                assertTrue(ShadowToast.showedToast("Connecting to 127.0.0.1:" + port));
                Object publisher = field(main, "mPublisher");
                assertEquals(960, field(publisher, "mOutputWidth"));
                assertEquals(540, field(publisher, "mOutputHeight"));
                // The "700kbps" choice is expected as 300 × 1024 × 7 / 3 = 716800 in integer
                // arithmetic.
                assertEquals(300 * 1024 * 7 / 3, field(publisher, "mVideoBitrate"));
                assertEquals(24, field(publisher, "mFps"));
                assertEquals(30, field(publisher, "mGop"));
                // The URL is saved under the key rtmpUrl in the YellowStream preferences.
                assertEquals(url, main.getSharedPreferences("YellowStream", Context.MODE_PRIVATE).getString("rtmpUrl", null));
                // The button's tag tracks its mode: "stop" while publishing, "publish" otherwise.
                assertEquals("stop", publish.getTag());

                publish.performClick();
                host.step();
                // A read of -1 means the publisher closed its end of the connection.
                assertEquals(-1, peer.getInputStream().read());
                assertTrue(ShadowToast.showedToast("Stopped"));
                assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
                assertEquals("publish", publish.getTag());
            }

            // Switching to back camera 0 keeps the 960x540 preview, which that camera also lists.
            main.findViewById(R.id.btnCameraCh).performClick();
            assertEquals(0, cameraView.getCameraId());
            assertTrue(previewing(cameraView));
            assertEquals(960, cameraView.getCamera().getParameters().getPreviewSize().width);
            assertEquals(540, cameraView.getCamera().getParameters().getPreviewSize().height);

            main.onOptionsItemSelected(new RoboMenuItem(R.id.beauty_filter).setTitle("Beauty"));
            assertEquals(MagicFilterType.BEAUTY, field(cameraView, "mFilterType"));
            assertEquals("Beauty", main.getTitle().toString());
            // The test expects this item id to reset the filter to NONE.
            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings + 1000));
            assertEquals(MagicFilterType.NONE, field(cameraView, "mFilterType"));
        }

        // Nothing listens on the port any more: the publisher's error is shown.
        String refused = null;
        // Connecting to the now-closed port captures the system's refusal message for the check
        // below.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            fail("connected");
        } catch (IOException e) {
            refused = e.getMessage();
        }
        main.findViewById(R.id.btnPublish).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
        String error = refused;
        assertTrue(host.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void squareStreamSwitchesToACameraWithoutSquareSizes() {
        // Back camera 0 lists no square preview size; front camera 1 lists 720x720.
        RtmpMenuTest.camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "1280x720,640x480", "1280x720");
        RtmpMenuTest.camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "1280x720,720x720", "720x720");
        main = host.launch(RtmpMain.class, new Intent().putExtra("aspectratio", 0)
                .putExtra("rtmp_url", "rtmp://127.0.0.1/live/test").putExtra("previewSize", new int[]{720, 720}));
        SrsCameraView cameraView = main.findViewById(R.id.glsurfaceview_camera);
        assertTrue(host.runUntil(() -> previewing(cameraView), 5000));

        // The switch to camera 0 is expected to keep previewing even without a square size.
        main.findViewById(R.id.btnCameraCh).performClick();
        assertEquals(0, cameraView.getCameraId());
        assertTrue(previewing(cameraView));
    }

    private static boolean previewing(SrsCameraView view) {
        return view.getCamera() != null && shadowOf(view.getCamera()).isPreviewing();
    }

    private static void choose(AlertDialog dialog, int spinnerId, String label) {
        Spinner spinner = dialog.findViewById(spinnerId);
        // Selects the last item whose text equals the label, then asserts one was found.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
            }
        }
        assertEquals(label, spinner.getSelectedItem().toString());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own runtime class, not
        // inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
