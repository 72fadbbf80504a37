/*
 * Drives the video editor through loading a list of clips, cutting, replacing and clearing
 * sections, removing clips, and saving. When saving, clips without sections pass through as they
 * are, and cut ones go through ffmpeg. Clip metadata comes from ShadowMediaMetadataRetriever,
 * registered by path, so the first test needs no real files. The saving tests run real mkfifo,
 * ffmpeg and ffprobe commands on the machine. Each UI step is a click or dialog answer followed by
 * one host step, so posted work runs before the next check.
 */
package com.weltara.app.camera.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.weltara.app.WebHost;
import com.weltara.app.camera.editor.ffmpeg.FFmpegCommand;
import com.weltara.app.camera.editor.ffmpeg.MultiFFmpegCommand;
import com.weltara.app.camera.editor.ffmpeg.SingleFFmpegCommand;
import com.weltara.app.camera.editor.pager.MediaPager;
import com.weltara.app.camera.editor.pager.PagerAdapter;
import com.weltara.app.camera.editor.trim.MediaTrimView;
import com.weltara.app.camera.editor.trim.Section;
import com.weltara.beta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WebHost host;
    private EditorActivity editor;

    @Before
    public void setUp() throws Exception {
        host = new WebHost();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    @Test
    public void trimsSectionsAndRemovesFiles() throws Exception {
        String a = clip("a.mp4");
        String b = clip("b.mp4");
        // a is listed twice, yet the pager holds two pages: the repeat is dropped, and the first
        // clip loads into the trim view.
        editor = host.launch(EditorActivity.class, new Intent().putExtra(EditorActivity.EXTRA_FILES, new String[]{a, b, a}));
        MediaPager pager = editor.findViewById(R.id.mediaPager);
        MediaTrimView trim = editor.findViewById(R.id.mediaTrimView);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(host.runUntil(trim::isLoaded, 5000));
        assertEquals(a, trim.getMediaInfo().path);
        // The duration comes from the registered metadata, 2000.
        assertEquals(2000, trim.getMediaInfo().duration);
        assertEquals(View.VISIBLE, view(R.id.mediaEditGroup).getVisibility());

        // A cut opens the cut controls with a new section of width 100 at the playhead, here
        // Section(0, 100).
        click(R.id.cutButton);
        assertEquals(View.VISIBLE, view(R.id.mediaCutGroup).getVisibility());
        assertEquals(Arrays.asList(new Section(0, 100)), new ArrayList<>(trim.getMediaInfo().getSections()));
        // Canceling drops that section and returns to the edit controls, with nothing to clear.
        click(R.id.cutCancelButton);
        assertTrue(trim.getMediaInfo().getSections().isEmpty());
        assertEquals(View.VISIBLE, view(R.id.mediaEditGroup).getVisibility());
        assertFalse(view(R.id.clearSectionButton).isEnabled());

        click(R.id.cutButton);
        // Confirming keeps the section; back in edit mode it can be removed.
        click(R.id.cutConfirmButton);
        assertEquals(View.VISIBLE, view(R.id.mediaEditGroup).getVisibility());
        assertTrue(view(R.id.removeSectionButton).isEnabled());
        click(R.id.removeSectionButton);
        assertTrue(trim.getMediaInfo().getSections().isEmpty());
        assertFalse(view(R.id.removeSectionButton).isEnabled());

        click(R.id.cutButton);
        click(R.id.cutConfirmButton);
        // The playhead stands at the end of that section: a new cut there asks to replace it.
        long at = trim.getPosition();
        click(R.id.cutButton);
        // Confirming the replace question swaps the old section for one of the same width starting
        // at the playhead.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(new Section(at, at + 100)), new ArrayList<>(trim.getMediaInfo().getSections()));
        click(R.id.cutConfirmButton);
        assertTrue(view(R.id.clearSectionButton).isEnabled());
        // Clear removes every section and disables itself.
        click(R.id.clearSectionButton);
        assertTrue(trim.getMediaInfo().getSections().isEmpty());
        assertFalse(view(R.id.clearSectionButton).isEnabled());

        // Removing the current clip leaves one page and loads b.
        click(R.id.removeMediaButton);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(host.runUntil(() -> trim.isLoaded() && b.equals(trim.getMediaInfo().path), 5000));
        // With one clip left the remove button is hidden; performClick still fires it, and
        // removing the last clip finishes the editor with an empty list.
        assertEquals(View.GONE, view(R.id.removeMediaButton).getVisibility());
        click(R.id.removeMediaButton);
        assertTrue(editor.isFinishing());
        assertEquals(new ArrayList<String>(), shadowOf(editor).getResultIntent().getStringArrayListExtra("WeltaraVideoList"));
    }

    @Test
    public void savesOriginalAsItIsAndEditedThroughFfmpeg() throws Exception {
        String edited = clip("edited.mp4");
        String original = clip("original.mp4");
        File editedFile = new File(edited);
        // Until the test opens it, ffmpeg waits on this pipe, so the run can be canceled midway.
        run("mkfifo", edited);
        editor = host.launch(EditorActivity.class, new Intent().putExtra(EditorActivity.EXTRA_FILES, new String[]{edited, original}));
        MediaPager pager = editor.findViewById(R.id.mediaPager);
        MediaTrimView trim = editor.findViewById(R.id.mediaTrimView);
        assertTrue(host.runUntil(trim::isLoaded, 5000));

        click(R.id.cutButton);
        // Playing from the new section on draws its end along with the playhead.
        tap(pager.findViewWithTag(((PagerAdapter) pager.getAdapter()).getPagerItem(0)));
        // Tapping the page plays from the new section on and its end follows the playhead, so
        // waiting for 1000 yields a section of at least that, starting at 0.
        assertTrue(host.runUntil(() -> trim.getSelectedSection().getEnd() >= 1000, 10000));
        click(R.id.cutConfirmButton);
        Section section = trim.getSelectedSection();
        assertEquals(0, section.getStart());

        // Saving with a section shows a progress dialog with cancel enabled.
        Dialog progress = save();
        assertTrue(progress.findViewById(R.id.cancelButton).isEnabled());
        progress.findViewById(R.id.cancelButton).performClick();
        // Opening the pipe unblocks ffmpeg's read so the cancel can take effect and the dialog
        // close; try-with-resources closes it again.
        try (RandomAccessFile pipe = new RandomAccessFile(editedFile, "rw")) {
            assertTrue(host.runUntil(() -> !progress.isShowing(), 10000));
        }
        // After the cancel both clips stay in the pager.
        assertEquals(2, pager.getAdapter().getCount());

        assertTrue(editedFile.delete());
        // The pipe becomes a plain text file that ffmpeg cannot read, so the dialog shows its
        // error.
        Files.write(editedFile.toPath(), "no video".getBytes());
        Dialog failed = save();
        assertTrue(host.runUntil(() -> failed.findViewById(R.id.errorMessage).getVisibility() == View.VISIBLE, 10000));
        // Canceling the retry closes the dialog and keeps both clips.
        failed.findViewById(R.id.retryCancelButton).performClick();
        host.step();
        assertFalse(failed.isShowing());
        assertEquals(2, pager.getAdapter().getCount());

        Dialog retried = save();
        assertTrue(host.runUntil(() -> retried.findViewById(R.id.errorMessage).getVisibility() == View.VISIBLE, 10000));
        // Writes a real two-second 64x64 video at the edited path, so the retry now succeeds.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=64x64:rate=10", "-pix_fmt", "yuv420p", "-f", "mp4", edited);
        retried.findViewById(R.id.retryButton).performClick();
        assertTrue(host.runUntil(() -> !retried.isShowing(), 15000));
        // The saved clip leaves the pager and the original loads into the trim view.
        assertEquals(1, pager.getAdapter().getCount());

        assertTrue(host.runUntil(() -> trim.isLoaded() && original.equals(trim.getMediaInfo().path), 5000));
        // Saving with no section finishes the editor; the list holds the trimmed output first and
        // the original path unchanged second.
        click(R.id.saveButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        ArrayList<String> result = shadowOf(editor).getResultIntent().getStringArrayListExtra("WeltaraVideoList");
        assertEquals(2, result.size());
        assertEquals(original, result.get(1));
        // ffprobe prints the output's duration in seconds, which must match the section within
        // 0.15 s: a section of size 1200 must probe between 1.05 and 1.35.
        String probe = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", result.get(0));
        assertEquals(section.size() / 1000.0, Double.parseDouble(probe.trim()), 0.15);
    }

    @Test
    public void retriedChainGoesOnFromItsFailedStep() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File input = new File(tmp.getRoot(), "first.ts");
        // The first step renders a one-second test pattern into a temporary MPEG-TS file; the
        // second reads input, which does not exist yet, so the first run fails there.
        MultiFFmpegCommand chain = new MultiFFmpegCommand(
                SingleFFmpegCommand.Builder.create(context, 1000, "-y", "-f", "lavfi", "-i",
                        "testsrc=duration=1:size=64x64:rate=10", "-f", "mpegts").asTemp("ts").build(),
                SingleFFmpegCommand.Builder.create(context, 1000, "-y", "-i", input.getPath(), "-c", "copy",
                        "-f", "mpegts").build());
        chain.execute();
        assertTrue(host.runUntil(() -> chain.getStatus() == FFmpegCommand.STATUS_FAILED, 10000));
        // The first step's output is still at its saved location; copying it to input lets the
        // second run reach DONE.
        Files.copy(new File(chain.getCommands().get(0).getSavedLocation()).toPath(), input.toPath());
        chain.execute();
        assertTrue(host.runUntil(() -> chain.getStatus() == FFmpegCommand.STATUS_DONE, 10000));
        // The chain's saved location holds its final output, which must not be empty.
        assertTrue(new File(chain.getSavedLocation()).length() > 0);
        chain.afterExecute();
    }

    private String clip(String name) {
        // Registers duration 2000 and size 64x64 for the path; no file is written.
        String path = new File(tmp.getRoot(), name).getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        return path;
    }

    private View view(int id) {
        return editor.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // One step after each click runs what the click posted.
        host.step();
    }

    private Dialog save() {
        click(R.id.saveButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        // After the confirm, the latest dialog is the save's progress dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and then up at (10, 10), with the same time, make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static String run(String... command) throws Exception {
        // Errors are merged into the output, so a failing command's text becomes the assert
        // message; reading it fully before waitFor keeps the process from stalling on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(out, 0, process.waitFor());
        return out;
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.step();
    }
}
