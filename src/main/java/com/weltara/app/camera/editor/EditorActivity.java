/*
 * Runs a paged editor over media file paths taken from the launching intent: each page is a
 * MediaView playing one file, and one shared MediaTrimView below edits the cut sections of the
 * current page. When the pager settles, PagerChangeListener calls loadCurrentPage, which moves the
 * player, listeners and crop state from the previous page's view to the new one and reloads the
 * trim view. Button, trim and player callbacks change state and then call updateControls to
 * recompute which control groups show. Each save or removal drops a page, and kept paths collect
 * in resultFiles. Once no pages remain, that list goes out both by broadcast and as the activity
 * result.
 */
package com.weltara.app.camera.editor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.weltara.app.camera.editor.ffmpeg.FFmpegCommand;
import com.weltara.app.camera.editor.ffmpeg.FFmpegDialog;
import com.weltara.app.camera.editor.pager.MediaPager;
import com.weltara.app.camera.editor.pager.PagerAdapter;
import com.weltara.app.camera.editor.pager.WorkInfo;
import com.weltara.app.camera.editor.player.MediaView;
import com.weltara.app.camera.editor.player.util.PlayerWrapper;
import com.weltara.app.camera.editor.trim.MediaInfo;
import com.weltara.app.camera.editor.trim.MediaTrimView;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.beta.R;

import java.util.ArrayList;
import java.util.List;

public class EditorActivity extends AppCompatActivity {
    /**
     * Action names built from the class name: DONE carries the kept paths under RESULT_FILES, and
     * CANCEL is sent with no extras when the user confirms leaving through back.
     */
    public static final String BROADCAST_FILTER_DONE = EditorActivity.class.getName() + ".Filter.Done";
    public static final String BROADCAST_FILTER_CANCEL = EditorActivity.class.getName() + ".Filter.Canceled";
    /**
     * Input extra read in initViews as a String array of file paths.
     */
    public static final String EXTRA_FILES = "EXTRA_FILES";
    /**
     * Key for resultFiles both in saved instance state and in the DONE broadcast.
     */
    public static final String RESULT_FILES = "RESULT_FILES";

    private static final String logTag = EditorActivity.class.getName();

    /**
     * Paths to hand back, in the order pages were saved: the FFmpeg output location for edited
     * media, the original path otherwise.
     */
    private ArrayList<String> resultFiles = new ArrayList<String>();
    private PagerAdapter pagerAdapter;
    private MediaPager mediaPager;
    private MediaView mediaView;
    private PagerChangeListener pageChangeListener = new PagerChangeListener();
    /**
     * Pager index whose MediaView is bound as mediaView; -1 means none is bound, which makes
     * loadCurrentPage bind whatever page is current.
     */
    private int currentPosition = -1;
    /**
     * One instance serves as both player event listener and crop listener for whichever MediaView
     * is currently bound.
     */
    private PlayerEventHandler playerListener = new PlayerEventHandler();

    /**
     * Pauses on screen off and re-seeks on screen on; it is registered in initViews and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver screenStateReceiver;

    private ViewGroup mediaEditGroup;
    private ViewGroup mediaCutGroup;
    private ViewGroup mediaCropGroup;
    private MediaTrimView mediaTrimView;
    private Button cutButton;
    private Button cutConfirmButton;
    private Button cutCancelButton;
    private Button removeSectionButton;
    private Button clearSectionButton;
    private Button cropButton;
    private Button cropConfirmButton;
    private Button cropResetButton;
    private Button removeMediaButton;
    private Button saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_edit_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(RESULT_FILES, resultFiles);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list is replaced only when the bundle holds one, so a missing key keeps the current
        // contents.
        ArrayList<String> rfs = savedInstanceState.getStringArrayList(RESULT_FILES);
        if (rfs != null) {
            resultFiles.clear();
            resultFiles.addAll(rfs);
        }
    }

    /**
     * Recomputes every control from current state, starting with everything hidden except the
     * remove-media button. While cropping, only the crop group shows; otherwise the cut group
     * shows while the trim view is creating a section, and the edit group shows when it is not.
     * The trim bar shows whenever a MediaView is bound and its media is loaded.
     */
    private void updateControls() {
        int cropGroup = View.GONE;
        int editGroup = View.GONE;
        int cutGroup = View.GONE;
        int trim = View.GONE;
        int removeMedia = View.VISIBLE;
        boolean removeSection = false;
        boolean clearSection = false;
        if (mediaView != null && mediaTrimView.isLoaded()) {
            if (mediaView.isCropping()) {
                cropGroup = View.VISIBLE;
            } else {
                mediaView.isCropEnabled();
                if (mediaTrimView.isCreating()) {
                    cutGroup = View.VISIBLE;
                } else {
                    editGroup = View.VISIBLE;
                    // Clear is enabled only in edit mode with existing sections, while remove is
                    // enabled whenever a section is selected, in either cut or edit mode.
                    clearSection = mediaTrimView.hasSections();
                }

                if (mediaTrimView.getSelectedSection() != null) {
                    removeSection = true;
                }
            }
            trim = View.VISIBLE;
        }
        // With one page or none, the remove button hides and the pager drops the side padding set
        // in initViews, so the single page fills the width.
        if (pagerAdapter.getCount() <= 1) {
            removeMedia = View.GONE;
            mediaPager.setPadding(0, 0, 0, 0);
        }
        mediaCutGroup.setVisibility(cutGroup);
        mediaCropGroup.setVisibility(cropGroup);
        mediaEditGroup.setVisibility(editGroup);
        mediaTrimView.setVisibility(trim);
        // The crop entry button is hidden in every state.
        cropButton.setVisibility(View.GONE);
        removeSectionButton.setEnabled(removeSection);
        clearSectionButton.setEnabled(clearSection);
        removeMediaButton.setVisibility(removeMedia);

    }

    /**
     * Builds the page list from the intent, wires every view and button to the shared listeners
     * and registers the screen receiver; it runs once, from onCreate.
     */
    private void initViews() {
        String[] files = getIntent().getStringArrayExtra(EXTRA_FILES);
        List<String> src;
        // Nulls and repeated paths are dropped and first-seen order is kept; for example {"a",
        // null, "a", "b"} becomes [a, b].
        if (files != null) {
            src = new ArrayList<String>(files.length);
            for (String file : files) {
                if (file != null && !src.contains(file))
                    src.add(file);
            }
        } else {
            src = new ArrayList<String>(0);
        }

        // With no files, a dialog whose only button finishes is shown; it passes no cancel
        // listener, so it cannot be dismissed otherwise. Setup below still runs, so the views
        // exist meanwhile.
        if (src.size() == 0) {
            showCancelableDialog(TSLocaleString.getVideoExistSelect(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }, null);
        }
        final ButtonClickListener buttonListener = new ButtonClickListener();

        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), src);
        mediaPager = (MediaPager) findViewById(R.id.mediaPager);
        mediaPager.setAdapter(pagerAdapter);
        // With clipping off and side padding, the neighbouring pages show at the edges.
        mediaPager.setClipToPadding(false);
        int padding = (int) getResources().getDimension(R.dimen.pager_padding);
        mediaPager.setPadding(padding, 0, padding, 0);

        // The same listener handles page scrolls and adapter swaps, and both paths end in
        // loadCurrentPage.
        mediaPager.addOnPageChangeListener(pageChangeListener);
        mediaPager.addOnAdapterChangeListener(pageChangeListener);

        mediaEditGroup = (ViewGroup) findViewById(R.id.mediaEditGroup);
        mediaCutGroup = (ViewGroup) findViewById(R.id.mediaCutGroup);
        mediaCropGroup = (ViewGroup) findViewById(R.id.mediaCropGroup);
        mediaTrimView = (MediaTrimView) findViewById(R.id.mediaTrimView);
        mediaTrimView.addListener(new SectionCuttingListener());

        cutButton = (Button) findViewById(R.id.cutButton);
        cutButton.setText(TSLocaleString.getCut());
        cutButton.setOnClickListener(buttonListener);
        cutConfirmButton = (Button) findViewById(R.id.cutConfirmButton);
        cutConfirmButton.setText(TSLocaleString.getCutok());
        cutConfirmButton.setOnClickListener(buttonListener);
        cutCancelButton = (Button) findViewById(R.id.cutCancelButton);
        cutCancelButton.setText(TSLocaleString.getCancel());
        cutCancelButton.setOnClickListener(buttonListener);
        removeSectionButton = (Button) findViewById(R.id.removeSectionButton);
        removeSectionButton.setText(TSLocaleString.getRemove());
        removeSectionButton.setOnClickListener(buttonListener);
        clearSectionButton = (Button) findViewById(R.id.clearSectionButton);
        clearSectionButton.setText(TSLocaleString.getClear());
        clearSectionButton.setOnClickListener(buttonListener);

        cropButton = (Button) findViewById(R.id.cropButton);
        cropButton.setOnClickListener(buttonListener);
        cropConfirmButton = (Button) findViewById(R.id.cropConfirmButton);
        cropConfirmButton.setOnClickListener(buttonListener);
        cropResetButton = (Button) findViewById(R.id.cropResetButton);
        cropResetButton.setOnClickListener(buttonListener);

        removeMediaButton = (Button) findViewById(R.id.removeMediaButton);
        removeMediaButton.setText(TSLocaleString.getRemove());
        removeMediaButton.setOnClickListener(buttonListener);
        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setText(TSLocaleString.getNext());
        saveButton.setOnClickListener(buttonListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.d(logTag, Intent.ACTION_SCREEN_OFF);
                    // mediaView is null before any page is bound and right after a removal.
                    if (mediaView != null) {
                        mediaView.getPlayerWrapper().pause();
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    Log.d(logTag, Intent.ACTION_SCREEN_ON);
                    if (mediaView != null) {
                        // Seeks the player to its own current position rather than resuming
                        // playback, the same as onResume.
                        mediaView.getPlayerWrapper().seekTo(mediaView.getPlayerWrapper().getPosition());
                    }
                }
            }
        };
        registerReceiver(screenStateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Balances the registerReceiver call in initViews.
        unregisterReceiver(screenStateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button finishes at once, with no confirmation and no broadcast, unlike
            // back.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the MediaView of the pager's current item only when that index differs from
     * currentPosition. Repeated calls for the same index do nothing, which is why removal resets
     * currentPosition to -1.
     */
    private void loadCurrentPage() {
        int position = mediaPager.getCurrentItem();
        if (position >= 0 && currentPosition != position) {
            final MediaView pageView;
            final WorkInfo workInfo = pagerAdapter.getPagerItem(position);
            // Page views are tagged with their WorkInfo, so the lookup fails until the page's view
            // exists. In that case currentPosition is left unchanged, so a later idle callback
            // retries.
            pageView = (MediaView) mediaPager.findViewWithTag(workInfo);

            if (pageView == null) {
                Log.w(logTag, "!!! can not find mediaView -- tag(" + position + ") : " + workInfo);
                return;
            }

            currentPosition = position;
            mediaTrimView.release();

            // The outgoing view's crop is copied into its WorkInfo before release, so returning to
            // that page restores it through setCropInfo below.
            if (mediaView != null) {
                ((WorkInfo) mediaView.getTag()).setCropInfo(mediaView.getCropInfo());
                mediaView.releasePlayer();
                mediaView.setPlayerWrapperEventListener(null);
                mediaView.setOnCropListener(null);
                mediaView.setOnClickListener(null);
            }
            mediaView = pageView;
            mediaView.setPlayerWrapperEventListener(playerListener);
            mediaView.setOnCropListener(playerListener);
            mediaView.setCropInfo(workInfo.getCropInfo());
            mediaView.loadPlayer(workInfo.getFilePath());

            // Captured in a final local so the retry button reloads the view it was attached to,
            // even after mediaView moves to another page.
            final MediaView currentView = mediaView;
            mediaView.setOnClickRetryButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(logTag, "========================= onClick Retry");
                    currentView.loadPlayer();
                }
            });
            updateControls();
        }
    }

    /**
     * Yes/no dialog that cannot be dismissed otherwise; only yes runs the listener, and no just
     * closes it.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(EditorActivity.this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(TSLocaleString.getYes(), listener)
                .setNegativeButton(TSLocaleString.getNo(), null)
                .show();
    }

    /**
     * Dialog with a single confirm button; back or an outside touch can dismiss it only when a
     * cancel listener is given.
     */
    private void showCancelableDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(EditorActivity.this)
                .setMessage(message)
                .setCancelable(cancelListener != null)
                .setNeutralButton(TSLocaleString.getConfirm(), listener)
                .setOnCancelListener(cancelListener)
                .show();
    }

    /**
     * Starts a cut at the trim view's position; deleteSrc is passed through to startCut and is
     * true only on the confirmed retry below.
     */
    private void performCut(boolean deleteSrc) {
        int ret = mediaTrimView.startCut(deleteSrc);
        // Only REJECTED_SECTION_ALREADY_EXISTS, REJECTED_NO_MORE_SPACE and
        // REJECTED_START_AT_THE_END give feedback; any other return value is silent. On
        // REJECTED_SECTION_ALREADY_EXISTS, after confirmation, the cut is retried with deleteSrc true.
        switch (ret) {
            case MediaTrimView.REJECTED_START_AT_THE_END:
                Toast.makeText(EditorActivity.this, TSLocaleString.getVideoDeleteExist(), Toast.LENGTH_SHORT).show();
                break;
            case MediaTrimView.REJECTED_NO_MORE_SPACE:
                Toast.makeText(EditorActivity.this, R.string.media_edit_reject_no_space, Toast.LENGTH_SHORT).show();
                break;
            case MediaTrimView.REJECTED_SECTION_ALREADY_EXISTS:
                showConfirmDialog(TSLocaleString.getVideoEditRemoveCut(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performCut(true);
                    }
                });
                break;
        }
    }

    /**
     * Releases the bound player, removes the current page from the adapter and, when none remain,
     * returns resultFiles and finishes.
     */
    private void removeCurrentMedia() {
        int position = this.currentPosition;
        // Does nothing when no page is bound (currentPosition -1) or when the index no longer
        // exists in the adapter.
        if (position < 0 || position >= pagerAdapter.getCount()) return;
        if (mediaView != null) {
            mediaView.releasePlayer();
            mediaView.setPlayerWrapperEventListener(null);
            mediaView.setOnClickListener(null);
        }
        mediaView = null;
        currentPosition = -1;
        // The next zero-offset scroll callback then loads whichever page now sits at the current
        // index.
        pageChangeListener.selectionDone = true; // force check
        mediaTrimView.release();
        pagerAdapter.removeAt(position);
        // When the last page is removed, the result list goes out both as a DONE broadcast and as
        // the activity result. The activity result uses the key "WeltaraVideoList" rather than
        // RESULT_FILES.
        if (pagerAdapter.getCount() == 0) {
            // finish with result
            Intent intent = new Intent(BROADCAST_FILTER_DONE);
            intent.putExtra(RESULT_FILES, resultFiles);
            sendBroadcast(intent);

            Intent result = new Intent();
            result.putExtra("WeltaraVideoList", resultFiles);
            setResult(RESULT_OK, result);
            finish();
        }
        updateControls();
    }


    @Override
    public void onBackPressed() {
        // While cropping, back only ends the crop. Otherwise, after confirmation, it sends the
        // CANCEL broadcast and finishes without setting a result.
        if ((mediaView != null && mediaView.isCropping())) {
            Log.d(logTag, "--- back pressed - crop done !!!");
            mediaView.cropDone();

        } else {
            showConfirmDialog(TSLocaleString.getPagePrevious(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel broadcast
                    sendBroadcast(new Intent(BROADCAST_FILTER_CANCEL));
                    finish();
                }
            });
        }
    }


    @Override
    public void onResume() {
        // Re-seeks the bound player to its own position; playback is not restarted here, and
        // onPause only pauses.
        if (mediaView != null) {
            Log.d(logTag, "====== !!! onResume !!!");
            mediaView.getPlayerWrapper().seekTo(mediaView.getPlayerWrapper().getPosition());
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mediaView != null) {
            Log.d(logTag, "====== !!! onPause !!!");
            mediaView.getPlayerWrapper().pause();
        }
        super.onPause();
    }


    /**
     * Dispatches by comparing the clicked view with each button field; only some branches call
     * updateControls directly.
     */
    final class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.equals(cutButton)) {
                performCut(false);
                updateControls();
            } else if (v.equals(cutConfirmButton)) {
                mediaTrimView.endCut();
            } else if (v.equals(cutCancelButton)) {
                // Cancel and remove-section both call delete on the trim view.
                mediaTrimView.delete();
            } else if (v.equals(removeSectionButton)) {
                mediaTrimView.delete();
            } else if (v.equals(clearSectionButton)) {
                mediaTrimView.clear();
            } else if (v.equals(cropButton)) {
                if (mediaView != null)
                    mediaView.crop();
            } else if (v.equals(cropConfirmButton)) {
                if (mediaView != null) {
                    mediaView.cropDone();
                    updateControls();
                }
            } else if (v.equals(cropResetButton)) {
                if (mediaView != null) {
                    mediaView.cropReset();
                    updateControls();
                }
            } else if (v.equals(removeMediaButton)) {
                removeCurrentMedia();
            } else if (v.equals(saveButton)) {
                // Edited media is rendered to a new file with FFmpeg at the view's current size,
                // while unedited media is kept by its original path; either way the page is then
                // removed.
                if (mediaView != null) {
                    final WorkInfo workInfo = (WorkInfo) mediaView.getTag();
                    if (workInfo.isEdited()) {
                        showConfirmDialog(TSLocaleString.getVideoSaveConfirm(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    final FFmpegCommand fFmpegCommand = workInfo.getFFmpegCommand(mediaView.getWidth(), mediaView.getHeight(), EditorActivity.this, false);
                                    // The screen is kept on while the FFmpeg dialog runs and the
                                    // flag is cleared when it closes, whether canceled or not.
                                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    FFmpegDialog.show(EditorActivity.this, fFmpegCommand, new FFmpegDialog.OnClosedListener() {
                                        @Override
                                        public void onClosed(boolean canceled) {
                                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                            if (!canceled) {
                                                // Only a completed render is announced to the media
                                                // scanner, recorded and removed; a canceled one
                                                // leaves the page in place.
                                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fFmpegCommand.getSavedLocation())));
                                                resultFiles.add(fFmpegCommand.getSavedLocation());
                                                removeCurrentMedia();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    // A failure while building the command or showing the dialog
                                    // is logged and reported with a short toast, and the page
                                    // stays.
                                    e.printStackTrace();
                                    Toast.makeText(EditorActivity.this, "오류가 발생했습니다.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        showConfirmDialog(TSLocaleString.getVideOrigin(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resultFiles.add(workInfo.getFilePath());
                                removeCurrentMedia();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Keeps the player's play section in step with the trim view's sections, and turns scrubbing
     * on the trim bar into player seeks and pauses.
     */
    final class SectionCuttingListener implements MediaTrimView.CuttingEventListener {
        @Override
        public void onSelectionChanged(boolean byUser) {
            if (mediaView != null) {
                // The play section is pushed to the player on every selection change, whether the
                // user made it or not.
                mediaView.getPlayerWrapper().setPlaySection(mediaTrimView.getPlaySection());
            }
            updateControls();
        }

        @Override
        public void onStartSectionCreation(int touchX) {
            updateControls();
        }

        @Override
        public void onEndSectionCreation(int touchX) {
            if (mediaView != null) {
                mediaView.getPlayerWrapper().setPlaySection(mediaTrimView.getPlaySection());
            }
            updateControls();
        }

        @Override
        public void onSeekPositionChanged(long position, boolean seeking, boolean end) {
            // Seeks only during an active drag that has not reached its end; other position
            // reports are ignored here.
            if (seeking && !end) {
                if (mediaView != null) {
                    mediaView.getPlayerWrapper().seekTo(position);
                }
            }
        }

        @Override
        public void onSeekPositionChangeBegin() {
            if (mediaView != null) {
                // Scrubbing pauses playback and hides the play button until
                // onSeekPositionChangeEnd shows it again; playback is not resumed there.
                mediaView.getPlayerWrapper().pause();
                mediaView.setPlayButtonHidden(true);
            }
        }

        @Override
        public void onSeekPositionChangeEnd() {
            if (mediaView != null) {
                mediaView.setPlayButtonHidden(false);
            }

        }
    }

    /**
     * Gets player and crop events only from the bound MediaView, because loadCurrentPage attaches
     * it to each new view and detaches it from the old one.
     */
    final class PlayerEventHandler extends PlayerWrapper.DefaultPlayerWrapperEventListener implements MediaView.OnCropListener {
        @Override
        public void onLoaded() {
            if (mediaView != null) {
                WorkInfo workInfo = (WorkInfo) mediaView.getTag();
                // MediaInfo is built only the first time, from the player's duration, and later
                // loads of the same page reuse the stored object.
                if (workInfo.getMediaInfo() == null) {
                    workInfo.setMediaInfo(new MediaInfo(workInfo.getFilePath(), mediaView.getPlayerWrapper().getDuration()));
                }
                mediaTrimView.load(workInfo.getMediaInfo());
                updateControls();
            }
        }

        @Override
        public void onSeek(long milliseconds, boolean fromUser) {
            // Only user seeks are copied onto the trim bar, and only after it has loaded media.
            if (fromUser && mediaTrimView.isLoaded()) {
                mediaTrimView.setPosition(milliseconds);
            }
        }

        @Override
        public void onStateChanged(int state) {
            // PlayerWrapper.STATE_PLAYING: player ready
            if (state == PlayerWrapper.STATE_PLAYING)
                mediaTrimView.setCurrentTimeHidden(false);
            else
                mediaTrimView.setCurrentTimeHidden(true);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees) {
            updateControls();
        }

        @Override
        public void onBegin(int result) {
            switch (result) {
                // MediaView.OK means the crop began. Section selection, paging and saving are
                // locked until onFinished unlocks them.
                case MediaView.OK:
                    mediaTrimView.releaseSelection();
                    mediaTrimView.setSelectCurrentSection(false);
                    mediaPager.setPagingEnabled(false);
                    saveButton.setEnabled(false);
                    updateControls();
                    break;
                default:
                    // A rejected crop changes nothing but the log.
                    Log.d(logTag, "crop rejected !! - " + result);
                    break;
            }
        }

        @Override
        public void onFinished() {
            // Re-enables section selection, paging and save, undoing the locks set by onBegin for
            // MediaView.OK.
            mediaTrimView.setSelectCurrentSection(true);
            mediaPager.setPagingEnabled(true);
            saveButton.setEnabled(true);
            updateControls();
        }
    }

    /**
     * Turns a settled pager into a loadCurrentPage call, whether it settled after a finished
     * swipe, the first layout, a removal or an adapter change.
     */
    final class PagerChangeListener extends ViewPager.SimpleOnPageChangeListener implements ViewPager.OnAdapterChangeListener {
        /**
         * True until the first settled scroll callback, so the first page loads without any swipe
         * from the user.
         */
        private boolean pendingSelect = true;
        /**
         * Set by removeCurrentMedia so the next settled callback reloads the page that took the
         * removed one's place.
         */
        private boolean selectionDone = false;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // A zero offset in both fraction and pixels means the pager rests exactly on a page;
            // both flags are cleared so each request fires only once.
            if ((pendingSelect || selectionDone) && positionOffset == 0f && positionOffsetPixels == 0) {
                pendingSelect = false;
                selectionDone = false;
                onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    loadCurrentPage();
                    break;
            }
        }

        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable android.support.v4.view.PagerAdapter oldAdapter, @Nullable android.support.v4.view.PagerAdapter newAdapter) {
            onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        }
    }
}
