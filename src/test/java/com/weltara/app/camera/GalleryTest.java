/*
 * Checks the gallery screen against a media store holding three videos: two in one folder and one
 * outside it. The gallery lists the folder's videos newest first and collects picks. It passes
 * those picks on to the player, to the editor, or back to its caller as the result. Each test
 * opens the gallery with the menu's button, through CameraHost and WebHost.
 */
package com.weltara.app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.weltara.app.WebHost;
import com.weltara.app.camera.common.Config;
import com.weltara.app.camera.editor.EditorActivity;
import com.weltara.app.camera.gallery.GalleryActivity;
import com.weltara.app.camera.video.VideoMainActivity;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Two clips in the same folder; OLD is dated 1000 and NEW 2000 when indexed below.
     */
    private static final String OLD = "/sdcard/Weltara/tr240101100000.mp4";
    private static final String NEW = "/sdcard/Weltara/tr240102100000.mp4";
    private WebHost host;
    private long oldId;
    private long newId;

    @Before
    public void start() throws Exception {
        host = new WebHost();
        CameraHost.mediaStore();
        oldId = CameraHost.addVideo(OLD, 1000);
        // Newest of all by date but outside the folder, so it must not be listed: the list below
        // has two rows.
        CameraHost.addVideo("/sdcard/DCIM/Camera/other.mp4", 3000);
        newId = CameraHost.addVideo(NEW, 2000);
    }

    @After
    public void stop() {
        host.server.stop();
    }

    @Test
    public void listsPicksPlaysEditsAndReturnsTheVideos() {
        GalleryActivity gallery = CameraHost.openGallery(host);
        ListAdapter list = ((ListView) gallery.findViewById(R.id.gallery_list)).getAdapter();
        assertEquals(2, list.getCount());
        // Newest first, NEW (date 2000) above OLD (date 1000), each shown by file name only.
        assertEquals("tr240102100000.mp4", list.getItem(0));
        assertEquals("tr240101100000.mp4", list.getItem(1));

        // Picks OLD and then NEW, yet the playlist holds NEW before OLD: picks go out in list
        // order, not tap order.
        CameraHost.pick(gallery, 1, 0);
        gallery.findViewById(R.id.gallery_button_play).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof VideoMainActivity, 3000));
        Intent play = host.top().getIntent();
        assertEquals(Arrays.asList(NEW, OLD), play.getSerializableExtra("playlist"));
        // The ids go out as ints and match the row ids addVideo returned.
        assertEquals(Arrays.asList((int) newId, (int) oldId), play.getSerializableExtra("playlistId"));
        // Back from the player returns to the same gallery instance, still holding its picks for
        // the edit below.
        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == gallery, 3000));

        gallery.findViewById(R.id.gallery_button_edit).performClick();
        // The editor starts for a result under Config.ACTIVITY_CODE_EDITOR, with the picked paths
        // as a string array in list order.
        ShadowActivity.IntentForResult edit = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(Config.ACTIVITY_CODE_EDITOR, edit.requestCode);
        assertArrayEquals(new String[]{NEW, OLD}, edit.intent.getStringArrayExtra(EditorActivity.EXTRA_FILES));
        ArrayList<String> edited = new ArrayList<>(Arrays.asList("/sdcard/Weltara/edit1.mp4", OLD));
        // An OK result from the editor makes the gallery finish with OK and pass the edited list
        // on unchanged.
        shadowOf(gallery).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("WeltaraVideoList", edited));
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(edited, shadowOf(gallery).getResultIntent().getSerializableExtra("WeltaraVideoList"));
    }

    @Test
    public void needsAPickUnpicksOnASecondTapAndStaysWhenTheEditorIsCanceled() {
        GalleryActivity gallery = CameraHost.openGallery(host);
        // With nothing picked, play, edit and done each show the same toast; resetting before each
        // click makes the toast read belong to that click.
        for (int button : new int[]{R.id.gallery_button_play, R.id.gallery_button_edit, R.id.gallery_button_done}) {
            ShadowToast.reset();
            gallery.findViewById(button).performClick();
            assertEquals(TSLocaleString.getVideoExistSelect(), ShadowToast.getTextOfLatestToast());
        }
        // None of the three clicks started a screen or finished the gallery.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(gallery.isFinishing());

        CameraHost.pick(gallery, 1, 0);
        gallery.findViewById(R.id.gallery_button_edit).performClick();
        Intent edit = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // A canceled editor leaves the gallery open with its picks.
        shadowOf(gallery).receiveResult(edit, Activity.RESULT_CANCELED, null);
        assertFalse(gallery.isFinishing());

        // A second tap on row 0 unpicks NEW, so done returns only OLD.
        CameraHost.pick(gallery, 0);
        gallery.findViewById(R.id.gallery_button_done).performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(Arrays.asList(OLD), shadowOf(gallery).getResultIntent().getSerializableExtra("WeltaraVideoList"));
    }
}
