package com.erikagtierrez.multiple_media_picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the multiple_media_picker library's Gallery: lists the image and/or video files in
 * the external storage's DCIM, Pictures, Movies and Weltara folders (and their subfolders), newest
 * first, and lets the user tick some. Extras in: "title" (shown at the top), "mode" (1 images and
 * videos, 2 images, 3 videos) and "maxSelection" (the most that can be ticked). Done returns the
 * ticked paths as the string ArrayList extra "result" with RESULT_OK; Done with nothing ticked, or
 * Back, returns RESULT_CANCELED.
 */
public class Gallery extends Activity {
    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "webp", "bmp"};
    private static final String[] VIDEO_EXTENSIONS = {"mp4", "3gp", "mkv", "webm", "mov"};
    private static final String[] FOLDERS = {
            Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES, "Weltara"};

    private final List<File> mFiles = new ArrayList<>();
    private ListView mListView;
    private int mMaxSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        int mode = intent.getIntExtra("mode", 1);
        mMaxSelection = intent.getIntExtra("maxSelection", 1);

        // This stub walks these folders on disk, while the library's Gallery reads its lists from
        // the MediaStore, so files outside these folders can show there but not here.
        for (String folder : FOLDERS) {
            collect(Environment.getExternalStoragePublicDirectory(folder), mode != 3, mode != 2);
        }
        Collections.sort(mFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> paths = new ArrayList<>();
        for (File file : mFiles) {
            paths.add(file.getPath());
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setPadding(24, 24, 24, 24);
        root.addView(titleView);
        setTitle(title);

        mListView = new ListView(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // This stub shows each file as a plain text row holding its path, while the library's
        // Gallery shows the media as thumbnails.
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, paths));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListView.getCheckedItemCount() > mMaxSelection) {
                    mListView.setItemChecked(position, false);
                    Toast.makeText(Gallery.this, "You can select up to " + mMaxSelection, Toast.LENGTH_SHORT).show();
                }
            }
        });
        root.addView(mListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        Button doneButton = new Button(this);
        doneButton.setText("Done");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
        root.addView(doneButton);

        setContentView(root);
    }

    private void onDone() {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < mFiles.size(); i++) {
            if (mListView.isItemChecked(i)) {
                result.add(mFiles.get(i).getPath());
            }
        }
        if (result.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("result", result));
        }
        finish();
    }

    /**
     * Adds the wanted files under dir, going into subfolders.
     */
    private void collect(File dir, boolean images, boolean videos) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, images, videos);
            } else if ((images && hasExtension(child, IMAGE_EXTENSIONS))
                    || (videos && hasExtension(child, VIDEO_EXTENSIONS))) {
                mFiles.add(child);
            }
        }
    }

    private static boolean hasExtension(File file, String[] extensions) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }
}
