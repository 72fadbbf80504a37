/*
 * Checks the video player reached from the gallery: paging between two clips, play and pause on
 * each page, the mute button and the volume keys, all against the shadowed music stream. Each test
 * opens the gallery over a media store of two clips, picks both and presses play. The video helper
 * then finds the page showing a given path among the player's fragments. Each test sets the music
 * stream's starting volume itself, since the mute button restores the level it took away.
 */
package com.weltara.app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.weltara.app.WebHost;
import com.weltara.app.camera.gallery.GalleryActivity;
import com.weltara.app.camera.video.VideoMainActivity;
import com.weltara.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private static final String FIRST = "/sdcard/Weltara/tr240101100000.mp4";
    private static final String SECOND = "/sdcard/Weltara/tr240102100000.mp4";
    private WebHost host;
    private AudioManager audio;

    @Before
    public void start() throws Exception {
        host = new WebHost();
        CameraHost.mediaStore();
        // FIRST is newer by date_added, so it is row 0 and comes first in the playlist.
        CameraHost.addVideo(FIRST, 2000);
        CameraHost.addVideo(SECOND, 1000);
        // The shadowed audio service whose music volume the player changes and the assertions
        // read.
        audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void stop() {
        host.server.stop();
    }

    @Test
    public void pagesThroughPlaysPausesAndMutes() {
        // Volume 5 before the player opens, so muting has a level to restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        VideoMainActivity player = play();
        VideoView first = video(player, FIRST);
        ImageButton firstButton = ((View) first.getParent()).findViewById(R.id.play_sub_btn);
        // The page's own button toggles: play, pause, then play again before paging.
        firstButton.performClick();
        assertTrue(first.isPlaying());
        firstButton.performClick();
        assertFalse(first.isPlaying());
        firstButton.performClick();

        ((ViewPager) player.findViewById(R.id.vp)).setCurrentItem(1);
        // Paging to the second clip stops the first; the step lets the page change settle.
        host.step();
        assertFalse(first.isPlaying());
        VideoView second = video(player, SECOND);
        ((View) second.getParent()).findViewById(R.id.play_sub_btn).performClick();
        assertTrue(second.isPlaying());

        ImageButton volume = player.findViewById(R.id.img_volume);
        // Mute drops the music stream to 0 and shows the off icon; a second click restores 5 and
        // the on icon.
        volume.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_off, shadowOf(volume.getDrawable()).getCreatedFromResId());
        volume.performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_on, shadowOf(volume.getDrawable()).getCreatedFromResId());

        // Recreated, each page plays its own video again.
        host.stack.get(host.stack.size() - 1).recreate();
        // Fails if no recreated page holds SECOND's path.
        video(host.top(), SECOND);
    }

    @Test
    public void followsTheVolumeKeysAndStaysSilentFromZero() {
        // Starting at 0, the icon shows off, and a click keeps the stream at 0 since there is no
        // level to restore.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        VideoMainActivity player = play();
        ImageButton volume = player.findViewById(R.id.img_volume);
        assertEquals(R.drawable.ic_volume_off, shadowOf(volume.getDrawable()).getCreatedFromResId());
        volume.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_off, shadowOf(volume.getDrawable()).getCreatedFromResId());

        // The screen hears the key before the system raises the volume, and again on release.
        KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, press);
        // The system's raise, made between press and release as on a device.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        player.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.changeAction(press, KeyEvent.ACTION_UP));
        // After the key's release the icon follows the new level of 8.
        assertEquals(R.drawable.ic_volume_on, shadowOf(volume.getDrawable()).getCreatedFromResId());
        // Mute and restore return to 8, the level the key set.
        volume.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.performClick();
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Picks both videos in the gallery and plays them. */
    private VideoMainActivity play() {
        GalleryActivity gallery = CameraHost.openGallery(host);
        // Picks both rows in list order, FIRST and then SECOND.
        CameraHost.pick(gallery, 0, 1);
        gallery.findViewById(R.id.gallery_button_play).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof VideoMainActivity, 3000));
        return host.top();
    }

    private static VideoView video(VideoMainActivity player, String path) {
        // Searches every page fragment for the VideoView whose shadow holds the path, so it finds
        // a page at any index.
        for (Fragment page : player.getSupportFragmentManager().getFragments()) {
            VideoView video = page.getView().findViewById(R.id.videoPlay2);
            if (path.equals(shadowOf(video).getVideoPath())) {
                return video;
            }
        }
        // No page has the path, so the test fails.
        throw new AssertionError("no page plays " + path);
    }
}
