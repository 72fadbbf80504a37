/*
 * Shows a playlist of videos in a portrait-locked pager, one VideoFragment per entry, with a
 * button that mutes and unmutes the music stream. The path list and the id list arrive as intent
 * extras, and each page gets both in one Bundle together with its position. savedVolume holds the
 * level to restore on unmute; it is read at start and when a volume key is released. volumeOn and
 * the button icon follow the actual stream volume.
 */
package com.weltara.app.camera.video;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.weltara.beta.R;

import java.util.ArrayList;

public class VideoMainActivity extends AppCompatActivity {

    ViewPager viewPager;
    ArrayList<String> playlist = new ArrayList<String>();
    ArrayList<Integer> playlistIds = new ArrayList<>();

    /**
     * Points to the page most recently built by getItem, which need not be the page on screen.
     */
    VideoFragment currentFragment;
    ImageButton volumeButton;

    /**
     * Tracks whether the icon shows sound on; the click handler uses it to choose between muting
     * and restoring.
     */
    private boolean volumeOn;
    private AudioManager audioManager;
    private int savedVolume;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also empties the playlist after the back press has been handled.
        playlist.clear();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_video);

        Intent intent = getIntent();

        // Custom action bar with an up button, which onOptionsItemSelected handles.
        getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_sub_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        volumeButton = (ImageButton) findViewById(R.id.img_volume);

        // Both extras are needed: getCount reads the playlist size, and every page indexes both
        // lists by the same position.
        playlist = (ArrayList) intent.getSerializableExtra("playlist");
        playlistIds = (ArrayList) intent.getSerializableExtra("playlistId");
        viewPager = (ViewPager) findViewById(R.id.vp);
        // With clipping off, the 100 px side padding lets neighbouring pages show at the edges,
        // with 20 px between pages.
        viewPager.setClipToPadding(false);
        viewPager.setPadding(100, 0, 100, 0);
        viewPager.setPageMargin(20);
        viewPager.setAdapter(new VideoPagerAdapter(getSupportFragmentManager()));

        // Volume
        audioManager = (AudioManager)this.getSystemService(
                Context.AUDIO_SERVICE);
        // The level at start sets both the restore value and the first icon.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);


        if (savedVolume == 0) {
            volumeButton.setImageResource(R.drawable.ic_volume_off);
            volumeOn = false;
        } else {
            volumeButton.setImageResource(R.drawable.ic_volume_on);
            volumeOn = true;
        }

        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: starting at level 7, a tap sets 0 and shows the off icon, and a second
                // tap sets 7 again. If savedVolume is 0 while muted, a tap changes nothing,
                // because there is no level to restore.
                if (savedVolume != 0 && !volumeOn) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                    volumeButton.setImageResource(R.drawable.ic_volume_on);
                    volumeOn = true;
                } else if (volumeOn) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    volumeButton.setImageResource(R.drawable.ic_volume_off);
                    volumeOn = false;
                }
            }
        });
    }

    /**
     * A FragmentStatePagerAdapter keeps the saved state of pages that leave the screen and builds
     * them again through getItem.
     */
    class VideoPagerAdapter extends FragmentStatePagerAdapter {
        public VideoPagerAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets the whole of both lists plus its own index. setPosition repeats the
            // index that onCreateView later reads from the arguments.
            currentFragment = new VideoFragment();
            Bundle data = new Bundle();

            data.putSerializable("list", playlist);
            data.putSerializable("list_Id", playlistIds);
            data.putInt("position", position);
            currentFragment.setArguments(data);
            currentFragment.setPosition(position);
            return currentFragment;
        }

        @Override
        public int getCount() {
            // The page count follows the path list, so the id list must be at least as long.
            return playlist.size();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes the activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        // Every key refreshes the icon from the current stream volume. Volume keys also copy the
        // level into savedVolume. Both reads happen on release, once the key's press has changed
        // the volume.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                break;
        }
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
            volumeButton.setImageResource(R.drawable.ic_volume_on);
            volumeOn = true;
        } else {
            volumeButton.setImageResource(R.drawable.ic_volume_off);
            volumeOn = false;
        }
        return super.onKeyUp(keyCode, event);
    }
}
