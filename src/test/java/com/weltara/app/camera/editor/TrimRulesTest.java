/*
 * Robolectric tests that drive the video editor's trim and crop classes through their public calls
 * and check the results against worked numbers. The cut tests move a MediaTrimView's playhead and
 * call startCut and endCut against a MediaInfo whose sections are in milliseconds. The drag test
 * feeds synthetic touch events at pixels taken from SizeUtil. The ffmpeg test builds commands from
 * a WorkInfo and reads their private argument arrays by reflection. The remaining tests cover
 * CropInfo clamping, MediaView's square measure and PlayerWrapper's timed position reports.
 */
package com.weltara.app.camera.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.weltara.app.camera.editor.ffmpeg.FFmpegCommand;
import com.weltara.app.camera.editor.ffmpeg.MultiFFmpegCommand;
import com.weltara.app.camera.editor.ffmpeg.SingleFFmpegCommand;
import com.weltara.app.camera.editor.pager.WorkInfo;
import com.weltara.app.camera.editor.player.MediaView;
import com.weltara.app.camera.editor.player.crop.CropInfo;
import com.weltara.app.camera.editor.player.util.PlayerWrapper;
import com.weltara.app.camera.editor.trim.MediaInfo;
import com.weltara.app.camera.editor.trim.MediaTrimView;
import com.weltara.app.camera.editor.trim.Section;
import com.weltara.app.camera.editor.trim.item.SizeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrimRulesTest {
    /**
     * Path shared by every test, so metadata added through ShadowMediaMetadataRetriever under it
     * is also shared between tests.
     */
    private static final String PATH = "/sdcard/clip.mp4";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cutsKeepLengthAndRoom() throws Exception {
        MediaTrimView view = new MediaTrimView(context);
        // No media is loaded yet, so the position set here is not kept and reads back as 0.
        view.setPosition(500);
        assertEquals(0, view.getPosition());
        MediaInfo media = new MediaInfo(PATH, 1000);
        view.load(media);
        // endCut without a startCut is rejected.
        assertEquals(MediaTrimView.REJECTED_NOT_STARTED, view.endCut());
        view.setPosition(950);
        // 950 of a 1000 ms clip is treated as too close to the end to start a cut.
        assertEquals(MediaTrimView.REJECTED_START_AT_THE_END, view.startCut(false));
        media.addSections(new Section(300, 400));
        media.addSections(new Section(600, 700));
        view.setPosition(350);
        // 350 lies inside the 300–400 section.
        assertEquals(MediaTrimView.REJECTED_SECTION_ALREADY_EXISTS, view.startCut(false));
        view.setPosition(250);
        // A plain start at 250 is refused because the next section begins at 300, while a
        // replacing start at the same place is accepted below.
        assertEquals(MediaTrimView.REJECTED_NO_MORE_SPACE, view.startCut(false));

        // Cutting over a section replaces it; the new one follows the playhead up to the next section.
        assertEquals(MediaTrimView.OK, view.startCut(true));
        // A second startCut while a cut is open is refused whatever the flag.
        assertEquals(MediaTrimView.REJECTED_ALREADY_STARTED, view.startCut(true));
        assertEquals(sections(new Section(250, 350), new Section(600, 700)), new ArrayList<>(media.getSections()));
        view.setPosition(900);
        // While the cut is open, the playhead is held at 600, the start of the following section.
        assertEquals(600, view.getPosition());
        assertEquals(MediaTrimView.OK, view.endCut());
        assertEquals(sections(new Section(250, 600), new Section(600, 700)), new ArrayList<>(media.getSections()));
        view.setPosition(900);
        // Once the cut has ended, the playhead can pass 600 again.
        assertEquals(900, view.getPosition());

        // A cut left unfinished is dropped when other media is loaded.
        view.setPosition(800);
        assertEquals(MediaTrimView.OK, view.startCut(false));
        view.load(new MediaInfo(PATH, 1000));
        // The cut begun at 800 never reached the first media, which still holds its two sections.
        assertEquals(2, media.getSections().size());
    }

    @Test
    public void draggedEdgesStopAtNeighboursAndMinimumLength() throws Exception {
        MediaTrimView view = new MediaTrimView(context);
        MediaInfo media = new MediaInfo(PATH, 1000);
        for (long start : new long[]{0, 200, 400, 700}) {
            media.addSections(new Section(start, start + 100));
        }
        view.load(media);
        // Width of 1016 px for a 1000 ms clip; the test takes pixel positions from SizeUtil and
        // does not compute them itself.
        view.layout(0, 0, 1016, 200);
        SizeUtil size = new SizeUtil(view, media);

        // Drags the start of 400–500 left by 300 px; it stops at 300, the end of the 200–300
        // neighbour.
        drag(view, size.toPixelPosition(400), -300);
        assertEquals(sections(new Section(0, 100), new Section(200, 300), new Section(300, 500), new Section(700, 800)),
                new ArrayList<>(media.getSections()));
        // Drags the end of the 300–500 section right; the expected list below shows it stopped at
        // 700, where the next section starts.
        drag(view, size.toPixelPosition(500), 400);
        // Drags the 700–800 section's end left by 300 px; the expected list shows it unchanged,
        // and that section becomes the selected one.
        drag(view, size.toPixelPosition(800), -300);
        assertEquals(sections(new Section(0, 100), new Section(200, 300), new Section(300, 700), new Section(700, 800)),
                new ArrayList<>(media.getSections()));
        assertEquals(new Section(700, 800), media.getSelected());

        // A drag that a parent cancels ends as a release does.
        AtomicInteger seeking = new AtomicInteger();
        view.addListener(new MediaTrimView.DefaultCuttingEventListener() {
            @Override
            public void onSeekPositionChangeBegin() {
                seeking.incrementAndGet();
            }

            @Override
            public void onSeekPositionChangeEnd() {
                seeking.decrementAndGet();
            }
        });
        long now = SystemClock.uptimeMillis();
        // Down then cancel at the same spot; the counter returning to 0 means each begin callback
        // was matched by an end callback.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, size.toPixelPosition(800), 50, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, size.toPixelPosition(800), 50, 0));
        assertEquals(0, seeking.get());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void ffmpegArgumentsForTrimsAndCrops() throws Exception {
        WorkInfo work = new WorkInfo(PATH);
        try {
            // A WorkInfo with neither trim nor crop set throws instead of returning a command.
            work.getFFmpegCommand(1000, 1000, context, false);
            fail("not edited");
        } catch (IllegalArgumentException expected) {
        }
        MediaInfo media = new MediaInfo(PATH, 2000);
        media.addSections(new Section(500, 1000));
        media.addSections(new Section(1500, 1750));
        work.setMediaInfo(media);
        // Audio is reported, so each section below gets both a trim and an atrim chain.
        ShadowMediaMetadataRetriever.addMetadata(PATH, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");

        FFmpegCommand trim = work.getFFmpegCommand(1000, 1000, context, false);
        String out = trim.getSavedLocation();
        assertTrue(out, out.matches(".*/Weltara/edited-\\d{8}-\\d{9}\\.mp4"));
        // Sections of 500–1000 and 1500–1750 ms become trim=0.500:1.000 and trim=1.500:1.750
        // seconds, and concat joins the two video/audio pairs into [out].
        assertEquals(Arrays.asList("-y", "-i", PATH, "-filter_complex",
                "[0:v]trim=0.500:1.000,setpts=PTS-STARTPTS [v0]; [0:a]atrim=0.500:1.000,asetpts=PTS-STARTPTS[a0]; "
                        + "[0:v]trim=1.500:1.750,setpts=PTS-STARTPTS [v1]; [0:a]atrim=1.500:1.750,asetpts=PTS-STARTPTS[a1]; "
                        + "[v0][a0][v1][a1]concat=n=2:v=1:a=1[out]", "-map", "[out]", out), args(trim));
        // 500 ms plus 250 ms of kept footage.
        assertEquals(Long.valueOf(750), trim.getDuration());

        // Stream copy: each section into its own temporary file, then the files joined.
        MultiFFmpegCommand copy = (MultiFFmpegCommand) work.getFFmpegCommand(1000, 1000, context, true);
        List<FFmpegCommand> steps = copy.getCommands();
        // Two section cuts plus one join make three commands.
        assertEquals(3, steps.size());
        String first = steps.get(0).getSavedLocation();
        String second = steps.get(1).getSavedLocation();
        // The second section starts at 1.500 s and lasts 0.250 s; it is written as an MPEG-TS file
        // so it can be joined with the concat: protocol.
        assertEquals(Arrays.asList("-y", "-i", PATH, "-c", "copy", "-ss", "00:00:01.500", "-t", "00:00:00.250",
                "-bsf:v", "h264_mp4toannexb", "-f", "mpegts", second), args(steps.get(1)));
        // The join reads both temporary files, given in section order, and writes to the
        // multi-command's own output path.
        assertEquals(Arrays.asList("-y", "-i", "concat:" + first + "|" + second, "-c", "copy", "-bsf:a", "aac_adtstoasc",
                copy.getSavedLocation()), args(steps.get(2)));
        assertEquals("Merging sections", steps.get(2).getCommandName());

        media.removeSection(new Section(1500, 1750));
        FFmpegCommand single = work.getFFmpegCommand(1000, 1000, context, true);
        // With a single section, stream copy needs one command only, with -ss before -i and the
        // 500 ms length as -t.
        assertEquals(Arrays.asList("-y", "-ss", "00:00:00.500", "-i", PATH, "-c", "copy", "-t", "00:00:00.500",
                single.getSavedLocation()), args(single));

        CropInfo crop = new CropInfo(1920, 1080);
        crop.setCrop(true);
        work.setCropInfo(crop);
        ShadowMediaMetadataRetriever.addMetadata(PATH, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "no");
        // The crop is a centred square of side 1080 in a 1920-wide frame, so x = (1920 − 1080) / 2
        // = 420; no audio, so the concat has a=0.
        assertEquals("[0:v]trim=0.500:1.000,crop=1080:1080:420:0,setpts=PTS-STARTPTS [v0]; [v0]concat=n=1:v=1:a=0[out]",
                args(work.getFFmpegCommand(1000, 1000, context, true)).get(4));
        media.clearSections();
        FFmpegCommand cropOnly = work.getFFmpegCommand(1000, 1000, context, false);
        // No sections left, so only the crop filter is applied, through -filter:v.
        assertEquals(Arrays.asList("-y", "-i", PATH, "-filter:v", "crop=1080:1080:420:0", cropOnly.getSavedLocation()),
                args(cropOnly));
    }

    @Test
    public void cropStaysInsideTheFrame() {
        // A 1920x1080 video shown in a 1000x1000 view fills 1000x562.5 from y 218.75.
        CropInfo crop = new CropInfo(1920, 1080);
        crop.moveLeftTop(1000, 1000);
        // The crop moved as far as it goes toward the top left sits at 0:0.
        assertEquals("crop=1080:1080:0:0", crop.getCropFilter(1000, 1000));
        // View scale is 1000 / 562.5 ≈ 1.778, the factor that makes the fitted video height fill
        // the view.
        assertEquals(1000 / 562.5f, crop.getViewScale(1000, 1000), 0.001f);

        crop.reset();
        crop.rescale(0.25f);
        // Side 540, centred: x = (1920 − 540) / 2 = 690, y = (1080 − 540) / 2 = 270.
        assertEquals("crop=540:540:690:270", crop.getCropFilter(1000, 1000));
        crop.move(-5000, -5000);
        // Clamped to the bottom right: 540 video px × 1000/1920 = 281.25 view px, so left = 1000 −
        // 281.25 and top = 218.75 + 281.25 = 500.
        assertBound(new RectF(718.75f, 500f, 1000f, 781.25f), crop.getCropBound(1000, 1000));
        // x = 1920 − 540 = 1380, y = 1080 − 540 = 540.
        assertEquals("crop=540:540:1380:540", crop.getCropFilter(1000, 1000));
        crop.rescale(10);
        // Scaling by 10 is capped at the frame height: 1080 px maps to 562.5 view px, spanning
        // 437.5–1000 across and 218.75–781.25 down.
        assertBound(new RectF(437.5f, 218.75f, 1000f, 781.25f), crop.getCropBound(1000, 1000));
        crop.move(5000, 0);
        crop.getCropBound(1000, 1000);
        // After the large move and the bound read, the full-height square is expected back at the
        // left edge.
        assertEquals("crop=1080:1080:0:0", crop.getCropFilter(1000, 1000));
    }

    @Test
    public void mediaViewIsASquareWithinItsBounds() {
        // Content wider than the space the parent offers.
        MediaView view = new MediaView(context);
        // A minimum width of 2000 would exceed both limits, yet the measure stays within the 500
        // px width and matches the height to it.
        view.setMinimumWidth(2000);
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(500, view.getMeasuredHeight());
    }

    @Test
    public void playerReportsItsPositionOncePerDelay() {
        // Gives the clip a 5000 ms duration for the shadow player to load.
        ShadowMediaMetadataRetriever.addMetadata(PATH, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        PlayerWrapper player = new PlayerWrapper();
        List<Long> reports = new ArrayList<>();
        player.addEventListener(new PlayerWrapper.DefaultPlayerWrapperEventListener() {
            @Override
            public void onSeek(long position, boolean fromUser) {
                // Only reports flagged as from the user are counted.
                if (fromUser) {
                    reports.add(position);
                }
            }
        });
        player.load(context, PATH);
        shadowOf(Looper.getMainLooper()).idle();
        player.play();
        shadowOf(Looper.getMainLooper()).idle();
        // A seek while playing reports the player's states again.
        player.seekTo(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Reports produced by load, play and seek are dropped, so only the timed ones remain.
        reports.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // With the clock moved 1000 ms, one report is expected per DEFAULT_SEEK_DELAY ms, using
        // integer division.
        assertEquals(1000 / PlayerWrapper.DEFAULT_SEEK_DELAY, reports.size());
    }

    /**
     * Passes when the four edge differences sum to under 0.01 view px, which absorbs float
     * rounding in the mapped bounds.
     */
    private static void assertBound(RectF expected, RectF bound) {
        assertTrue(bound.toString(), Math.abs(expected.left - bound.left) + Math.abs(expected.top - bound.top)
                + Math.abs(expected.right - bound.right) + Math.abs(expected.bottom - bound.bottom) < 0.01f);
    }

    private static List<Section> sections(Section... sections) {
        return Arrays.asList(sections);
    }

    /**
     * Sends down, move and up with the same timestamps at y = 50 px, so the view gets the whole
     * gesture in one pass.
     */
    private static void drag(MediaTrimView view, float x, float dx) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + dx, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + dx, 50, 0));
    }

    /**
     * Reads the private argument array of a SingleFFmpegCommand by reflection, so tests can
     * compare full argument lists.
     */
    private static List<String> args(FFmpegCommand command) throws Exception {
        Field field = SingleFFmpegCommand.class.getDeclaredField("arguments");
        field.setAccessible(true);
        return Arrays.asList((String[]) field.get(command));
    }
}
