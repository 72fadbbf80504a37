/*
 * Draws the seek track and handle below the thumbnails and moves the playback position when that
 * track is pressed or dragged. onDown decides whether a press belongs to the track and may jump
 * the position. onMove then shifts the position by millisecond deltas. While a creation is in
 * progress the drag extends its end; otherwise the selection can follow the position.
 */
package com.weltara.app.camera.editor.trim.item;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.weltara.app.camera.editor.trim.Section;
import com.weltara.beta.R;

public class SeekBar implements Drawable, Movable {
    /**
     * When true, dragging changes the selected section to the one under the new position.
     */
    private boolean selectCurrentSection = true;

    public void setSelectCurrentSection(boolean selectCurrentSection) {
        this.selectCurrentSection = selectCurrentSection;
    }

    public boolean isSelectCurrentSection() {
        return selectCurrentSection;
    }

    @Override
    public void draw(@NonNull Canvas canvas, @NonNull SizeUtil util) {
        Section clip = util.getMediaInfo().getClip();
        RectF thumbnailBound = util.getThumbnailBound();
        Paint paint = new Paint();

        // The track spans the clip when one exists, else the whole strip. It is drawn
        // seekHandlerSize below the thumbnails, at the handle's height.
        RectF baseBound = (clip != null) ? util.getSectionBound(clip) : thumbnailBound;
        PointF seekPoint = util.getSeekHandlerPoint();
        float seekSize = util.seekHandlerSize / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(util.getColor(R.color.color_seek_bar_stroke));
        paint.setStrokeWidth(util.getDimension(R.dimen.seek_bar_stroke_size));
        canvas.drawLine(
                baseBound.left,
                baseBound.bottom + util.seekHandlerSize,
                baseBound.right,
                baseBound.bottom + util.seekHandlerSize,
                paint);

        // The highlight prefers the clip over the selected section.
        Section highlight = util.getMediaInfo().getClip();
        if (highlight == null) {
            highlight = util.getMediaInfo().getSelected();
        }
        if (highlight != null) {
            RectF highlightBound = util.getSectionBound(highlight);
            paint.setColor(util.getColor(R.color.color_seek_bar_selected_stroke));
            canvas.drawLine(
                    highlightBound.left,
                    baseBound.bottom + util.seekHandlerSize,
                    highlightBound.right,
                    baseBound.bottom + util.seekHandlerSize,
                    paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(util.getColor(R.color.color_seek_handler_fill));
        paint.setStrokeWidth(0);
        canvas.drawCircle(seekPoint.x, seekPoint.y, seekSize, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(util.getColor(R.color.color_seek_handler_stroke));
        paint.setStrokeWidth(util.getDimension(R.dimen.seek_handler_stroke_size));
        // A vertical line from the handle centre up to the thumbnail top marks the position across
        // the strip.
        canvas.drawLine(seekPoint.x, seekPoint.y, seekPoint.x, thumbnailBound.top, paint);
    }

    @Override
    public boolean onDown(@NonNull SizeUtil util, float x, float y, long position) {
        RectF seekBound = util.getSeekAreaBound();

        Section clip = util.getMediaInfo().getClip();
        if (clip != null) {
            RectF clipBound = util.getSectionHandlerBound(clip);
            // With a clip, only the part of the seek strip under the clip's handler bound
            // responds.
            seekBound = new RectF(clipBound.left, seekBound.top, clipBound.right, seekBound.bottom);
        }

        if (seekBound.contains(x, y)) {
            // Gives the same x as the drawn handle, because toPixelPosition adds padding equal to
            // the strip's left edge.
            float handlerX = util.toPixelPosition(util.getMediaInfo().getPosition());
            // A press within one handle size of the handle keeps the position, so a drag starts
            // without a jump. A press anywhere else jumps to the touched time.
            if (!new RectF(handlerX - util.seekHandlerSize, seekBound.top,
                    handlerX + util.seekHandlerSize, seekBound.bottom).contains(x, y)) {
                util.getMediaInfo().setPosition(position);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onMove(@NonNull SizeUtil util, long delta) {
        long prev = util.getMediaInfo().getPosition();
        util.getMediaInfo().setPosition(util.getMediaInfo().getPosition() + delta);
        // The position is read back after setting, so the code below uses the value MediaInfo
        // stored.
        long next = util.getMediaInfo().getPosition();

        if (util.getMediaInfo().getCreation() != null) {
            util.getMediaInfo().getCreation().setEnd(next);
        } else if (selectCurrentSection && prev != next) {
            Section selected = util.getMediaInfo().getSelected();
            // The selection changes only when nothing is selected or the new position leaves the
            // selected section.
            if (selected == null || !selected.contains(next)) {
                util.getMediaInfo().setSelected(util.getMediaInfo().findCurrentSection(next));
            }
        }

        return true;
    }

    @Override
    public boolean isMovable(@NonNull SizeUtil util, float x, float y, long position) {
        // Always true, so any press this item claimed can be dragged.
        return true;
    }

    @Override
    public void onUp(@NonNull SizeUtil util) {
        // do nothing
    }

}
