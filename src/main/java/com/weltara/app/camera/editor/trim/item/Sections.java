/*
 * Draws the trim sections over the thumbnail strip and lets the user drag a section's start or end
 * edge. onDown picks the section and edge from the touch and stores them in moveMode, moving and
 * neighbour. onMove then applies millisecond deltas to that edge, clamped by the neighbouring
 * section and the minimum section size, and onUp clears the mode. The selected section, read from
 * the trim view, gets its own colours, and a clip, when present, dims the thumbnail outside it.
 */
package com.weltara.app.camera.editor.trim.item;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.Log;

import com.weltara.app.camera.editor.trim.MediaInfo;
import com.weltara.app.camera.editor.trim.MediaTrimView;
import com.weltara.app.camera.editor.trim.Section;
import com.weltara.beta.R;

public class Sections implements Drawable, Movable
{
    public static final int NONE = 0;
    public static final int MOVE_START = 1;
    public static final int MOVE_END = 2;
    private static final String TAG = Sections.class.getCanonicalName();

    private final MediaTrimView trimView;
    /**
     * Holds NONE, MOVE_START or MOVE_END; only the two move values let onMove change anything.
     */
    private int moveMode = NONE;
    private Section moving;
    /**
     * Section on the dragged side that limits the edge; when it is null the limit is 0 or the
     * media duration.
     */
    private Section neighbour;

    public Sections(@NonNull MediaTrimView trimView) {
        this.trimView = trimView;
    }

    @Override
    public void draw(@NonNull Canvas canvas, @NonNull SizeUtil util) {
        Paint paint = new Paint();

        for (Section section : util.getMediaInfo().getSections()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(section.equals(trimView.getSelectedSection()) ?
                    util.getColor(R.color.color_selected_section_fill) :
                    util.getColor(R.color.color_section_fill));
            canvas.drawRect(util.getSectionBound(section), paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(section.equals(trimView.getSelectedSection()) ?
                    util.getColor(R.color.color_selected_section_stroke) :
                    util.getColor(R.color.color_section_stroke));
            paint.setStrokeWidth(util.getDimension(R.dimen.section_stroke_size));
            // The stroke rect is inset by half the stroke width on each side, so the centred
            // stroke's outer edge lines up with the fill rect.
            canvas.drawRect(util.getSectionBound(section, util.getDimension(R.dimen.section_stroke_size)), paint);
        }

        if (util.getMediaInfo().getClip() != null) {
            RectF backgroundBound = util.getThumbnailBound();
            RectF clipBound = util.getSectionBound(util.getMediaInfo().getClip());

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(130, 0, 0, 0));

            // The left dimmed part ends one minimum section width, in pixels, left of the clip, so
            // that strip stays undimmed.
            canvas.drawRect(new RectF(
                    backgroundBound.left,
                    backgroundBound.top,
                    clipBound.left - util.toPixelSize(trimView.getMinimumSectionSize()),
                    backgroundBound.bottom
            ), paint);

            canvas.drawRect(new RectF(
                    clipBound.right,
                    backgroundBound.top,
                    backgroundBound.right,
                    backgroundBound.bottom
            ), paint);
        }
    }

    @Override
    public boolean onDown(@NonNull SizeUtil util, float x, float y, long position) {
        moveMode = NONE;
        neighbour = null;
        moving = null;

        // Refuses edge dragging while a creation is in progress or when the touch is outside the
        // thumbnail strip. The state is reset first, so a refused touch leaves nothing armed.
        if (util.getMediaInfo().getCreation() != null || !util.getThumbnailBound().contains(x, y)) {
            return false;
        }

        // Indexed by MediaInfo.INDEX_PREV, INDEX_CURR and INDEX_NEXT around the position; entries
        // may be null and are skipped.
        Section[] sections = util.getMediaInfo().findNearSections(position);
        Long foundCount = 0L;
        boolean differentDiff = false;
        Long minDiff = null;
        Section closest = null;
        Section highlighted = null;

        for (int i = 0; i < sections.length; i++) {
            // A section is a candidate when the touch lies within its bound widened by
            // seekHandlerSize on each side.
            if (sections[i] == null || !util.getSectionHandlerBound(sections[i]).contains(x, y)) {
                continue;
            }
            switch (i) {
                case MediaInfo.INDEX_PREV: // prev
                case MediaInfo.INDEX_CURR: // current
                case MediaInfo.INDEX_NEXT: // next
                    ++foundCount;
                    // Distance from the touched time to the section's nearer edge. The smallest
                    // distance wins, and differentDiff records whether any two candidates differ.
                    Long diff = Math.min(Math.abs(position - sections[i].getStart()), Math.abs(position - sections[i].getEnd()));
                    if (minDiff == null) {
                        minDiff = diff;
                        closest = sections[i];
                    } else {
                        if (!minDiff.equals(diff)) {
                            differentDiff = true;
                        }
                        if (minDiff > diff) {
                            minDiff = diff;
                            closest = sections[i];
                        }
                    }
                    if (sections[i].equals(trimView.getSelectedSection())) {
                        highlighted = sections[i];
                    }
                    break;
                default:
                    // nothing todo
            }
            // The selected section wins outright, and the search stops once it is found.
            if (highlighted != null) {
                break;
            }
        }
        // Several candidates at exactly the same distance are ambiguous, so the touch is refused.
        // This check runs before the selected-section preference.
        if (foundCount > 1 && !differentDiff) {
            Log.d(TAG, "--- same all !!! count: " + foundCount);
            return false;
        }
        if (highlighted != null) {
            Log.d(TAG, "--- target <= selected: " + highlighted);
            closest = highlighted;
        }

        if (closest == null) {
            Log.d(TAG, "--- can not found target!!");
            return false;
        } else if (util.getSectionInnerHandlerBound(closest).contains(x, y)) {
            Log.d(TAG, "--- inner touch !!!");
            moveMode = NONE;
        } else {
            long diffStart = Math.abs(position - closest.getStart());
            long diffEnd = Math.abs(position - closest.getEnd());

            // The nearer edge decides. Example: a section of 1000–5000 ms touched at 1200 gives
            // 200 against 3800, so the start moves, bounded by the previous section. A tie arms
            // nothing.
            if (diffStart < diffEnd) {
                moveMode = MOVE_START;
                neighbour = util.getMediaInfo().findPrevSection(closest);
                moving = closest;
            } else if (diffStart > diffEnd) {
                moveMode = MOVE_END;
                neighbour = util.getMediaInfo().findNextSection(closest);
                moving = closest;
            } else {
                moveMode = NONE;
            }
        }
        if (neighbour != null && neighbour.equals(closest)) {
            neighbour = null;
        }
        // The chosen section becomes selected even when no edge is armed, and the method returns
        // true to claim the touch.
        util.getMediaInfo().setSelected(closest);

        StringBuilder builder = new StringBuilder();
        builder.append("-- Found Moving Target --")
                .append("\r\n\t" + "Prev: " + sections[MediaInfo.INDEX_PREV])
                .append(closest.equals(sections[MediaInfo.INDEX_PREV]) ? " => target" : "")
                .append("\r\n\t" + "Current: " + sections[MediaInfo.INDEX_CURR])
                .append(closest.equals(sections[MediaInfo.INDEX_CURR]) ? " => target" : "")
                .append("\r\n\t" + "Next: " + sections[MediaInfo.INDEX_NEXT])
                .append(closest.equals(sections[MediaInfo.INDEX_NEXT]) ? " => target" : "")
                .append("\r\n\t" + "Action: " + (moveMode == MOVE_START ? "Start" : (moveMode == MOVE_END ? "End" : "None"))
                );
        Log.d(TAG, builder.toString());

        return true;
    }

    @Override
    public boolean onMove(@NonNull SizeUtil util, long delta) {
        if (moveMode == MOVE_START) {
            // The start stays between the previous section's end (or 0) and end minus the minimum
            // size. Example: end 5000, minimum 1000, neighbour end 800, start 1200, delta −600:
            // 600 is raised to 800. The playback position follows the edge.
            long next = moving.getEnd() - trimView.getMinimumSectionSize();
            long prev = neighbour != null ? neighbour.getEnd() : 0;
            moving.setStart(Math.min(next, Math.max(prev, moving.getStart() + delta)));
            util.getMediaInfo().setPosition(moving.getStart());
            return true;
        } else if (moveMode == MOVE_END) {
            // The end stays between start plus the minimum size and the next section's start, or
            // the media duration when there is no next section.
            long prev = moving.getStart() + trimView.getMinimumSectionSize();
            long next = util.getMediaInfo().duration;
            if (neighbour != null) {
                next = neighbour.getStart();
            }
            moving.setEnd(Math.min(next, Math.max(prev, moving.getEnd() + delta)));
            util.getMediaInfo().setPosition(moving.getEnd());
            return true;
        }
        return false;
    }

    @Override
    public boolean isMovable(@NonNull SizeUtil util, float x, float y, long position) {
        // Ignores the coordinates; returns true only while onDown has armed an edge.
        return moveMode == MOVE_END || moveMode == MOVE_START;
    }

    @Override
    public void onUp(@NonNull SizeUtil util) {
        // After this, onMove returns false until the next onDown arms an edge.
        moveMode = Sections.NONE;
        neighbour = null;
    }
}
