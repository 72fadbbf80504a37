/*
 * Builds the screen once in onCreate: loadVideos fills the two parallel lists, the file names
 * become the rows of a multiple-choice ListView, and each button reads the checked rows back
 * through getPickedPositions. A row position therefore indexes videoPaths and videoIds directly,
 * because the rows are made from videoPaths in the same order. All three buttons check the pick
 * with nonePicked first, which toasts and stops on an empty pick. Done finishes at once, while
 * edit finishes only when EditorActivity answers in onActivityResult.
 */
package com.weltara.app.camera.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltara.app.camera.common.Config;
import com.weltara.app.camera.editor.EditorActivity;
import com.weltara.app.camera.video.VideoMainActivity;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.beta.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the videos recorded under Config.galleryPath, as the media store indexes them (path and
 * id), and lets the user pick some: play plays the picked ones in VideoMainActivity, edit opens
 * them in EditorActivity, done returns them. The result, the picked list or the list the editor
 * returns, goes back as "WeltaraVideoList" (an ArrayList of paths) with RESULT_OK.
 */
public class GalleryActivity extends AppCompatActivity {
    /**
     * Parallel lists: one index gives the path and the media store id of the same video.
     */
    private ArrayList<String> videoPaths = new ArrayList<>();
    private ArrayList<Integer> videoIds = new ArrayList<>();

    private ListView videoList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        ((TextView) findViewById(R.id.gallery_title)).setText(TSLocaleString.getVideoSelect());

        // Runs before the rows are built, since they are derived from videoPaths.
        loadVideos();

        ArrayList<String> names = new ArrayList<>();
        for (String path : videoPaths) {
            // Only the file name is shown; for example, a path ending in /clip01.mp4 shows as
            // clip01.mp4.
            names.add(new File(path).getName());
        }
        videoList = (ListView) findViewById(R.id.gallery_list);
        // The multiple choice mode is what lets getCheckedItemPositions report the picks later.
        videoList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        videoList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        Button playButton = (Button) findViewById(R.id.gallery_button_play);
        playButton.setText(TSLocaleString.getVideo());
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        Button editButton = (Button) findViewById(R.id.gallery_button_edit);
        editButton.setText(TSLocaleString.getNext());
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit();
            }
        });

        Button doneButton = (Button) findViewById(R.id.gallery_button_done);
        doneButton.setText(TSLocaleString.getDone());
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> picked = getPickedPaths();
                // Done returns the picked paths as they are, without going through the editor.
                if (!nonePicked(picked)) {
                    returnList(picked);
                }
            }
        });
    }

    /**
     * Newest first. A media store without the videos (or without an answer) leaves the list
     * empty.
     */
    private void loadVideos() {
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA};
        // The LIKE pattern keeps rows whose DATA path starts with Config.galleryPath followed by a
        // slash, so files in its subfolders match too.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Video.Media.DATA + " LIKE ?",
                new String[]{Config.galleryPath + "/%"},
                MediaStore.Video.Media.DATE_ADDED + " DESC");
        // query can return null; the lists then stay empty and the screen shows no rows.
        if (cursor == null) {
            return;
        }
        try {
            int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            while (cursor.moveToNext()) {
                // Id and path are added together for each row, which keeps the two lists the same
                // length and aligned.
                videoIds.add(cursor.getInt(idColumn));
                videoPaths.add(cursor.getString(dataColumn));
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            cursor.close();
        }
    }

    /**
     * Picked positions in list order.
     */
    private ArrayList<Integer> getPickedPositions() {
        ArrayList<Integer> positions = new ArrayList<>();
        // The array can hold false entries for rows that were checked and then unchecked, so each
        // index is tested with get(i). Walking the indices of videoPaths yields ascending list
        // order, whatever order the user picked in.
        SparseBooleanArray checked = videoList.getCheckedItemPositions();
        for (int i = 0; i < videoPaths.size(); i++) {
            if (checked != null && checked.get(i)) {
                positions.add(i);
            }
        }
        return positions;
    }

    private ArrayList<String> getPickedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (int position : getPickedPositions()) {
            paths.add(videoPaths.get(position));
        }
        return paths;
    }

    /**
     * Toasts when nothing is picked.
     */
    private boolean nonePicked(ArrayList<String> picked) {
        if (picked.isEmpty()) {
            Toast.makeText(this, TSLocaleString.getVideoExistSelect(), Toast.LENGTH_SHORT).show();
        }
        return picked.isEmpty();
    }

    private void play() {
        ArrayList<String> playlist = new ArrayList<>();
        ArrayList<Integer> playlistId = new ArrayList<>();
        // Both lists are filled in one pass, so playlist and playlistId stay aligned for
        // VideoMainActivity.
        for (int position : getPickedPositions()) {
            playlist.add(videoPaths.get(position));
            playlistId.add(videoIds.get(position));
        }
        if (nonePicked(playlist)) {
            return;
        }
        Intent intent = new Intent(this, VideoMainActivity.class);
        intent.putExtra("playlist", playlist);
        intent.putExtra("playlistId", playlistId);
        startActivity(intent);
    }

    private void edit() {
        ArrayList<String> picked = getPickedPaths();
        if (nonePicked(picked)) {
            return;
        }
        Intent intent = new Intent(this, EditorActivity.class);
        // The editor takes its files as a String array, not a list.
        intent.putExtra(EditorActivity.EXTRA_FILES, picked.toArray(new String[picked.size()]));
        // Started for a result, so onActivityResult can pass the editor's list on.
        startActivityForResult(intent, Config.ACTIVITY_CODE_EDITOR);
    }

    private void returnList(ArrayList<String> list) {
        Intent intent = new Intent();
        // The ArrayList goes in as a Serializable, and the caller reads it back under the same
        // key.
        intent.putExtra("WeltaraVideoList", list);
        setResult(RESULT_OK, intent);
        // setResult has to come before finish for the caller to receive this list.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The editor's list (edited files by their new paths, unedited ones as they were) is
        // passed on under the same extra key.
        if (requestCode == Config.ACTIVITY_CODE_EDITOR && resultCode == RESULT_OK && data != null) {
            // Only an OK answer from the editor finishes the gallery; a cancelled edit leaves it
            // open.
            ArrayList<String> edited = (ArrayList<String>) data.getSerializableExtra("WeltaraVideoList");
            returnList(edited);
        }
    }
}
