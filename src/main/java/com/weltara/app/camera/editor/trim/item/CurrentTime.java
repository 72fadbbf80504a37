/*
 * Draws the playback time as a text bubble beside the seek handle and fades it out after a delay.
 * draw reads the position and geometry from SizeUtil on every frame. A ValueAnimator drives the
 * shared alpha field through onAnimationUpdate, which invalidates the view. alpha is subtracted
 * from the bubble and text opacity only while hidden is true, so a non-hidden label ignores the
 * fade. Switching hidden to true restarts the cycle: alpha drops to 0, then after 500 ms it climbs
 * to 255 over 300 ms.
 */
package com.weltara.app.camera.editor.trim.item;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.weltara.beta.R;

public class CurrentTime implements ValueAnimator.AnimatorUpdateListener, Drawable
{
    /**
     * Turns a media position in milliseconds into the label text; a different one can be installed
     * with setTimeFormatter.
     */
    public interface TimeFormatter {
        String format(long milliseconds);
    }
    public static class DefaultTimeFormatter implements TimeFormatter
    {
        private boolean withMilliseconds = true;

        public DefaultTimeFormatter() {
        }

        public DefaultTimeFormatter(boolean withMilliseconds) {
            this.withMilliseconds = withMilliseconds;
        }

        public boolean isWithMilliseconds() {
            return withMilliseconds;
        }

        public void setWithMilliseconds(boolean withMilliseconds) {
            this.withMilliseconds = withMilliseconds;
        }

        @Override
        public String format(long milliseconds) {
            // Hours wrap at 24. Example: 3,725,450 ms gives 1 h, 2 min, 5 s and 450 ms.
            long hours = milliseconds / (1000 * 60 * 60) % 24;
            long minutes = milliseconds / (1000 * 60) % 60;
            long seconds = milliseconds / 1000 % 60;
            long milliseconds_ = milliseconds % 1000;

            return format(hours, minutes, seconds, milliseconds_, withMilliseconds);
        }

        /**
         * Each part is written with a leading separator and the first character is then deleted,
         * so the text starts at the largest non-zero unit. The example above becomes
         * "01:02:05.45", and 5,007 ms becomes "05.00". Minutes are kept whenever hours are
         * present, even at zero.
         */
        protected String format(long hours, long minutes, long seconds, long milliseconds, boolean withMilliseconds) {
            StringBuilder builder = new StringBuilder();

            if (hours > 0) {
                builder.append(":").append(String.format("%02d", hours));
            }
            if (hours > 0 || minutes > 0) {
                builder.append(":").append(String.format("%02d", minutes));
            }
            builder.append(":").append(String.format("%02d", seconds));
            if (withMilliseconds) {
                // Milliseconds are padded to three digits and cut to the first two, so 450 shows
                // as 45 and 7 shows as 00.
                builder.append(".").append(String.format("%03d", milliseconds).substring(0, 2));
            }
            if (builder.length() > 0) {
                builder.delete(0, 1);
            }
            return builder.toString();
        }
    }

    private final View view;
    private TimeFormatter formatter = new DefaultTimeFormatter();
    /**
     * Starts true with alpha 255, so a new instance draws a fully transparent label until show is
     * called.
     */
    private boolean hidden = true;
    /**
     * Amount subtracted from the label opacity: 0 is fully visible and 255 fully transparent.
     */
    private int alpha = 255;
    private ValueAnimator animator;

    public CurrentTime(@NonNull View view) {
        // The values start changing 500 ms after start() and run linearly for 300 ms.
        animator = ValueAnimator.ofInt(0, 255);
        animator.setStartDelay(500);
        animator.setDuration(300);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
        this.view = view;
    }

    /**
     * Makes the label fully visible at once by ending any running fade and zeroing alpha. With
     * animation true it then schedules the fade-out through hide.
     */
    public void show(boolean animation) {
        animator.end();
        alpha = 0;
        if (animation) {
            hide();
        }
    }

    /**
     * Fades from the current alpha to 255, so a call made mid-fade continues from the present
     * opacity instead of jumping.
     */
    public void hide() {
        animator.setIntValues(alpha, 255);
        animator.start();
    }

    public void setHidden(boolean hidden) {
        // Only a change from false to true restarts the show-then-fade cycle; setting true again
        // or setting false leaves the animator alone.
        if(this.hidden != hidden && hidden) {
            show(true);
        }
        this.hidden = hidden;
    }

    public void setTimeFormatter(@NonNull TimeFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public void draw(@NonNull Canvas canvas, @NonNull SizeUtil util) {
        String text = formatter.format(util.getMediaInfo().getPosition());
        PointF center = util.getSeekHandlerPoint();
        RectF bound = util.getThumbnailBound();
        Rect rect = new Rect();
        Paint paint = new Paint();

        // Text size scales with the handle: seekHandlerSize divided by the float stored in
        // current_time_text_size_rate.
        paint.setTextSize(util.seekHandlerSize / util.getTypedValue(R.dimen.current_time_text_size_rate).getFloat());
        paint.getTextBounds(text, 0, text.length(), rect);
        paint.setStyle(Paint.Style.FILL);
        // The background is translucent black at opacity 150, so once alpha passes 150 the
        // background is gone while the text is still fading.
        paint.setColor(Color.argb(Math.max(0, 150 - (hidden ? alpha : 0)), 0, 0, 0));

        // The bubble sits right of the handle and is one handle size tall. Example with
        // seekHandlerSize 40, center.x 100 and text width 60: left 130, right about 213.3.
        RectF timeBound = new RectF(
                center.x + util.seekHandlerSize - util.seekHandlerSize / 4,
                center.y - util.seekHandlerSize / 2,
                center.x + util.seekHandlerSize + util.seekHandlerSize / 3 + rect.width(),
                center.y + util.seekHandlerSize / 2);
        Path path = new Path();
        // The baseline is lowered by half the text height so the glyphs sit roughly centred on the
        // handle's y. The x starts one handle size right of centre, inside the bubble's left
        // padding.
        PointF point = new PointF(center.x + util.seekHandlerSize, center.y + rect.height() / 2.0f);
        // Near the strip's right edge the bubble, text and pointer move left by the bubble width
        // plus 1.5 handle sizes. In the example that shift is 143.3, so the right edge lands at 70
        // and the pointer tip at 80, the handle's left edge.
        if(timeBound.right > bound.right) {
            float gab = timeBound.width() + util.seekHandlerSize + util.seekHandlerSize / 2;
            timeBound.left -= gab;
            timeBound.right -= gab;
            point.x -= gab;
            path.moveTo(center.x - util.seekHandlerSize / 2, center.y);
            path.lineTo(timeBound.right, center.y - util.seekHandlerSize / 3.8f);
            path.lineTo(timeBound.right, center.y + util.seekHandlerSize / 3.8f);
        } else {
            // The pointer triangle runs from the handle's right edge to the bubble's left side and
            // uses the same translucent paint as the bubble.
            path.moveTo(center.x + util.seekHandlerSize / 2, center.y);
            path.lineTo(timeBound.left, center.y - util.seekHandlerSize / 3.8f);
            path.lineTo(timeBound.left, center.y + util.seekHandlerSize / 3.8f);
        }
        canvas.drawRoundRect(timeBound, util.seekHandlerSize / 4, util.seekHandlerSize / 4, paint);
        canvas.drawPath(path, paint);

        paint.setColor(Color.argb(Math.max(0, 255 - (hidden ? alpha : 0)), 255, 255, 255));
        canvas.drawText(text, point.x, point.y, paint);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // Stores the animated value and invalidates the view, so draw runs again with the new
        // opacity.
        alpha = (int) animator.getAnimatedValue();
        view.invalidate();
    }
}
