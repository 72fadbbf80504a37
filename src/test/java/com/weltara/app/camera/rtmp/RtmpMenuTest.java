/*
 * Robolectric tests for the RTMP menu activity, which checks the chosen aspect ratio against
 * shadow camera sizes and starts RtmpMain with the chosen preview size. Each test registers
 * cameras with the static camera helper, launches the menu through a WebHost and calls go to flip
 * the 16:9 switch, click the start button and read the next started intent. A null intent together
 * with a toast means the ratio was refused. The helper is also used by RtmpMainTest.
 */
package com.weltara.app.camera.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.Switch;

import com.weltara.app.WebHost;
import com.weltara.app.camera.rtmp.config.AspectRatio;
import com.weltara.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RtmpMenuTest {
    private WebHost host;
    private RtmpMenu menu;

    @Before
    public void setUp() throws Exception {
        host = new WebHost();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void savesUrlAndOpensStreamingWithSmallestFittingPreview() {
        // Back camera 0 lists only 720x720 and 1280x720; front camera 1 lists three exact 16:9
        // sizes plus 854x480 and 480x480.
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "720x720,1280x720", "720x720,1280x720");
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "1280x720,320x180,960x540,854x480,480x480", "1920x1080");
        menu = host.launch(RtmpMenu.class, new Intent());
        ((EditText) menu.findViewById(R.id.edit_rtmp_url)).setText(" rtmp://127.0.0.1/live/test ");

        Intent started = go(true);
        assertEquals(RtmpMain.class.getName(), started.getComponent().getClassName());
        assertEquals(AspectRatio.Size_16x9, started.getIntExtra("aspectratio", -1));
        assertEquals("rtmp://127.0.0.1/live/test", started.getStringExtra("rtmp_url"));
        // Among the front camera's 1280x720, 960x540 and 320x180, the test expects 960x540.
        assertArrayEquals(new int[]{960, 540}, started.getIntArrayExtra("previewSize"));
        assertEquals("rtmp://127.0.0.1/live/test",
                menu.getSharedPreferences("YellowStream", Context.MODE_PRIVATE).getString("rtmp_url", null));

        // The front camera takes no square pictures.
        assertNull(go(false));
        assertEquals("Sorry, Your device does not support Camera Size 1:1", ShadowToast.getTextOfLatestToast());
        RtmpMenu again = host.launch(RtmpMenu.class, new Intent());
        // A fresh menu fills the field from the saved URL.
        assertEquals("rtmp://127.0.0.1/live/test", ((EditText) again.findViewById(R.id.edit_rtmp_url)).getText().toString());
    }

    @Test
    public void previewSizeRules() {
        // Without a front camera the last back camera is used.
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "600x600", "600x600");
        camera(1, Camera.CameraInfo.CAMERA_FACING_BACK, "1080x1080,480x480,720x720,1280x720,960x960",
                "720x720,1080x1920");
        menu = host.launch(RtmpMenu.class, new Intent());
        // Camera 1 is chosen, and 720x720 is picked from its square sizes 1080, 480, 720 and 960.
        assertArrayEquals(new int[]{720, 720}, go(false).getIntArrayExtra("previewSize"));

        // 16:9 counts either way round and exactly: 854x480 is not 16:9.
        camera(1, Camera.CameraInfo.CAMERA_FACING_BACK, "1920x1080,854x480,720x1280,1280x720", "1080x1920");
        // 720x1280 is accepted as 16:9 turned on its side; 854x480 is skipped.
        assertArrayEquals(new int[]{720, 1280}, go(true).getIntArrayExtra("previewSize"));

        // Re-registers camera 1 with no exact 16:9 size, so the request is refused.
        camera(1, Camera.CameraInfo.CAMERA_FACING_BACK, "854x480,600x600", "1920x1080");
        assertNull(go(true));
        assertEquals("Sorry, Your device does not support Camera Size 16:9", ShadowToast.getTextOfLatestToast());
    }

    private Intent go(boolean wide) {
        ((Switch) menu.findViewById(R.id.switch1)).setChecked(wide);
        menu.findViewById(R.id.btnGoRtmp).performClick();
        // Returns null when the click started no activity; each call consumes the intent it
        // returns.
        return shadowOf(menu).getNextStartedActivity();
    }

    /**
     * Registers camera info under the id, then opens the camera once to set its preview and
     * picture size lists before releasing it, so later opens by the activity are expected to see
     * those lists.
     */
    static void camera(int id, int facing, String previewSizes, String pictureSizes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", previewSizes);
        parameters.set("picture-size-values", pictureSizes);
        camera.release();
    }
}
