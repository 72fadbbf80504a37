/*
 * Converts between media time and view pixels and computes the rectangles the trim items draw in
 * and hit-test. The thumbnail strip is inset by half a handle size on each side and leaves two
 * handle sizes at the bottom for the seek area. Every conversion uses the media duration divided
 * by the strip width, so all rectangles agree once the view is laid out. Resource lookups go
 * through the view's resources and theme.
 */
package com.weltara.app.camera.editor.trim.item;

import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.View;

import com.weltara.app.camera.editor.trim.MediaInfo;
import com.weltara.app.camera.editor.trim.Section;
import com.weltara.beta.R;

public class SizeUtil
{
    private View view;
    private MediaInfo mediaInfo;
    /**
     * Handle size in pixels, read once from the seek_handler_size dimension; it sets the padding,
     * the seek area height and the hit margins.
     */
    public final float seekHandlerSize;

    public SizeUtil(@NonNull View view, @NonNull MediaInfo mediaInfo) {
        this.view = view;
        this.mediaInfo = mediaInfo;
        this.seekHandlerSize = getDimension(R.dimen.seek_handler_size);
    }

    public float getDimension(int id) {
        return view.getResources().getDimension(id);
    }

    public int getColor(int id) {
        return ResourcesCompat.getColor(view.getResources(), id, view.getContext().getTheme());
    }

    public TypedValue getTypedValue(int id) {
        TypedValue value = new TypedValue();
        // The true flag resolves references, so the final value, such as a float, is returned.
        view.getResources().getValue(id, value, true);
        return value;
    }

    /**
     * The conversions and bounds dereference mediaInfo, so they need a non-null value.
     */
    public void setMediaInfo(@Nullable MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public float getPadding() {
        return seekHandlerSize / 2;
    }

    /**
     * Converts a pixel distance to a duration, with no padding. Example: 60000 ms over a 1000 px
     * strip is 60 ms per pixel.
     */
    public long toMillisecondSize(float pixel) {
        return (long) (pixel * (mediaInfo.duration / getThumbnailBound().width()));
    }

    /**
     * Converts a view x to media time, removing the padding first: with padding 20 and 60 ms per
     * pixel, x 520 maps to 30000 ms.
     */
    public long toMillisecondPosition(float pixel) {
        float millisPerPixel = mediaInfo.duration / getThumbnailBound().width();
        return (long) ((pixel - getPadding()) * millisPerPixel);
    }

    public float toPixelSize(long millis) {
        return millis / (mediaInfo.duration / getThumbnailBound().width());
    }

    /**
     * Inverse of toMillisecondPosition: 30000 ms becomes 500 + 20 = 520.
     */
    public float toPixelPosition(long millis) {
        return toPixelSize(millis) + getPadding();
    }

    public RectF getBackgroundBound() {
        return new RectF(0, 0,
                view.getWidth(), view.getHeight() - seekHandlerSize * 2);
    }

    /**
     * The strip's left edge equals getPadding, so toPixelPosition matches bound.left +
     * toPixelSize.
     */
    public RectF getThumbnailBound() {
        return new RectF(getPadding(), 0,
                view.getWidth() - getPadding(), view.getHeight() - seekHandlerSize * 2);
    }

    public RectF getSeekAreaBound() {
        RectF thumbnailBound = getThumbnailBound();
        return new RectF(
                thumbnailBound.left,
                thumbnailBound.bottom,
                thumbnailBound.right,
                thumbnailBound.bottom + seekHandlerSize * 2);
    }

    public PointF getSeekHandlerPoint() {
        RectF bound = getThumbnailBound();
        float x = bound.left + toPixelSize(mediaInfo.getPosition());
        float y = bound.bottom + seekHandlerSize;
        return new PointF(x, y);
    }

    public RectF getSectionBound(@NonNull Section section, float gap) {
        gap = gap / 2;
        RectF bound = getThumbnailBound();
        float left = toPixelSize(section.getStart()) + bound.left + gap;
        float right = toPixelSize(section.getEnd()) + bound.left - gap;
        return new RectF(left, bound.top + gap, right , bound.bottom - gap);
    }

    public RectF getSectionBound(@NonNull Section section) {
        return getSectionBound(section, 0);
    }

    /**
     * Hit area widened by one handle size past each edge.
     */
    public RectF getSectionHandlerBound(@NonNull Section section) {
        RectF bound = getThumbnailBound();
        float left = toPixelSize(section.getStart()) + bound.left - seekHandlerSize;
        float right = toPixelSize(section.getEnd()) + bound.left + seekHandlerSize;
        return new RectF(left, bound.top, right , bound.bottom);
    }

    /**
     * Shrunk by one handle size from each edge. For a section narrower than two handle sizes, left
     * exceeds right, and RectF.contains then returns false.
     */
    public RectF getSectionInnerHandlerBound(@NonNull Section section) {
        RectF bound = getThumbnailBound();
        float left = toPixelSize(section.getStart()) + bound.left + seekHandlerSize;
        float right = toPixelSize(section.getEnd()) + bound.left - seekHandlerSize;
        return new RectF(left, bound.top, right , bound.bottom);
    }

}
