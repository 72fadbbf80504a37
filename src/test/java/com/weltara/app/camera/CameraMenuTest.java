/*
 * Checks the camera module's menu. On start, the menu asks for whichever of four permissions it
 * lacks, keeping a fixed order. Each of its three buttons starts its own screen. One test builds
 * the activity bare and then again through WebHost; the other grants two permissions before
 * building it.
 */
package com.weltara.app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import com.weltara.app.WebHost;
import com.weltara.app.camera.camera.CameraActivityV30v1;
import com.weltara.app.camera.gallery.GalleryActivity;
import com.weltara.app.camera.rtmp.RtmpMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraMenuTest {
    private WebHost host;

    /**
     * Only the first test makes a WebHost, so the server is stopped only when one exists.
     */
    @After
    public void stop() {
        if (host != null) {
            host.server.stop();
        }
    }

    @Test
    public void asksForMissingPermissionsAndOpensEachScreen() throws Exception {
        // Built bare with nothing granted, so all four permissions are requested, in this order.
        MainActivity menu = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        host = new WebHost();
        menu = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Launched through WebHost, the menu is expected to make no request at all.
        assertNull(shadowOf(menu).getLastRequestedPermission());
        ViewGroup buttons = (ViewGroup) menu.findViewById(android.R.id.content);
        buttons = (ViewGroup) buttons.getChildAt(0);
        Class<?>[] screens = {CameraActivityV30v1.class, GalleryActivity.class, RtmpMenu.class};
        // getNextStartedActivity takes intents off a queue, so each click's intent is read right
        // after the click and matched to the screen at the same index: camera, gallery, then RTMP
        // menu.
        for (int i = 0; i < screens.length; i++) {
            ((Button) buttons.getChildAt(i)).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void asksOnlyForThePermissionsItLacks() {
        // With camera and read-storage granted, the request keeps the full list's order but holds
        // only the other two.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(menu).getLastRequestedPermission().requestedPermissions);
    }
}
