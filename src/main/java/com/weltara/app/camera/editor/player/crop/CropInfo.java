/*
 * Keeps a square crop region for a video of fixed pixel size and converts it between view
 * coordinates and video pixels. The geometry methods first fit the video into the given view size
 * with getFitRect. The square's side is the fit rect's shorter side times scale, and x/y shift it
 * from the centred position. getCropBound clamps x and y as a side effect, so getCropFilter and
 * getX/getY use a clamped offset only after a bound has been computed for the current view size.
 */
package com.weltara.app.camera.editor.player.crop;

import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.Serializable;

public class CropInfo implements Serializable {

    private static final String TAG = CropInfo.class.getName();
    private static final long serialVersionUID = -553411314363944893L;

    public final int width;
    public final int height;

    /**
     * Fraction of the largest square that is kept, held between 0.5 and 1 by rescale.
     */
    private float scale;
    /**
     * Offset of the square from its centred position, in view pixels; the allowed range depends on
     * the view size given to getCropBound.
     */
    private float x;
    private float y;

    private boolean crop;
    private int rotation = 0;

    public CropInfo(int width, int height) {
        this.width = width;
        this.height = height;

        this.scale = 1;
        this.x = 0;
        this.y = 0;
        this.crop = false;
    }

    /**
     * Scales the video uniformly to fit inside width x height and centres it. For a 1920x1080
     * video in a 1000x1000 view, the width ratio gives a height of 562.5, which fits, so the
     * result is (0, 218.75, 1000, 781.25).
     */
    private RectF getFitRect(float width, float height) {
        float fitScale = width / this.width;
        if (this.height * fitScale > height) {
            fitScale = height / this.height;
        }
        float resultW = this.width * fitScale;
        float resultH = this.height * fitScale;
        float left = (width - resultW) / 2;
        float top = (height - resultH) / 2;
        return new RectF(left, top, left + resultW, top + resultH);
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public void reset() {
        this.crop = false;
        this.scale = 1;
        this.x = 0;
        this.y = 0;
    }

    /**
     * Multiplies the current scale by rate, so successive factors accumulate, and clamps the
     * result to 0.5..1.
     */
    public void rescale(float rate) {
        scale = Math.max(0.5f, Math.min(1, scale * rate));
    }

    /**
     * Puts the square in the fit rect's top-left corner by setting the offset to the negative
     * margins, which are the lower clamp limits.
     */
    public void moveLeftTop(float width, float height) {
        RectF backRect = getFitRect(width, height);

        float minWH = Math.min(backRect.width(), backRect.height()) * scale;
        float leftMargin = (backRect.width() - minWH) / 2;
        float topMargin = (backRect.height() - minWH) / 2;

        this.x = -leftMargin;
        this.y = -topMargin;
    }

    /**
     * The deltas are subtracted, so a positive delta moves the square left or up.
     */
    public void move(float x, float y) {
        this.x -= x;
        this.y -= y;
    }

    public RectF getCropBound(float width, float height) {
        return getCropBound(width, height, 0);
    }

    /**
     * The square is inset by half the stroke, so a stroke drawn on it stays inside the square.
     */
    public RectF getCropBound(float width, float height, float paintStrokeSize) {
        RectF backRect = getFitRect(width, height);

        float minWH = Math.min(backRect.width(), backRect.height()) * scale;
        float leftMargin = (backRect.width() - minWH) / 2;
        float topMargin = (backRect.height() - minWH) / 2;

        // The clamp is written back to the fields so the square never leaves the fit rect; in the
        // 1920x1080 example at scale 1, x is limited to ±218.75 and y to 0.
        x = Math.max(-leftMargin, Math.min(leftMargin, x));
        y = Math.max(-topMargin, Math.min(topMargin, y));

        float left = backRect.left + x + leftMargin;
        float top = backRect.top + y + topMargin;

        Log.d(TAG, "crop filter ---------------- ** : " + getCropFilter(width, height));
        float strokeMargin = paintStrokeSize / 2;

        return new RectF(left + strokeMargin, top + strokeMargin, left + minWH - strokeMargin, top + minWH - strokeMargin);
    }

    /**
     * Builds a crop=w:h:x:y string in video pixels. It converts the view offset by
     * minVideoWH/minWH, using the unscaled side and margins, then adds half the pixels removed by
     * scale. In the example at scale 1 with x at 0, 218.75 × 1080/562.5 gives 420, so the result
     * is crop=1080:1080:420:0.
     */
    public String getCropFilter(float width, float height) {
        RectF backRect = getFitRect(width, height);

        float minWH = Math.min(backRect.width(), backRect.height());
        float leftMargin = (backRect.width() - minWH) / 2;
        float topMargin = (backRect.height() - minWH) / 2;

        float left = x + leftMargin;
        float top = y + topMargin;

        float minVideoWH = Math.min(this.width, this.height);
        float scaledMinVideoWH = minVideoWH * scale;

        float scaledOffset = ((minVideoWH - scaledMinVideoWH) / 2);

        float translateX = ((left * minVideoWH / minWH) + scaledOffset);
        float translateY = ((top * minVideoWH / minWH) + scaledOffset);

        return String.format("crop=%d:%d:%d:%d", (int) scaledMinVideoWH, (int) scaledMinVideoWH, (int) translateX, (int) translateY);
    }

    public Path getBackgroundPath(float width, float height) {
        RectF backRect = getFitRect(width, height);
        RectF croppedRect = getCropBound(width, height);

        // outer rectangle clockwise, then the crop hole in the opposite direction
        Path path = new Path();
        path.moveTo(backRect.left, backRect.top);
        path.lineTo(backRect.right, backRect.top);
        path.lineTo(backRect.right, backRect.bottom);
        path.lineTo(backRect.left, backRect.bottom);
        // This edge bridges the outer loop to the hole at the crop's top, so both loops form one
        // contour.
        path.lineTo(backRect.left, croppedRect.top);

        path.lineTo(croppedRect.left, croppedRect.top);
        path.lineTo(croppedRect.left, croppedRect.bottom);
        path.lineTo(croppedRect.right, croppedRect.bottom);
        path.lineTo(croppedRect.right, croppedRect.top);

        path.lineTo(backRect.left, croppedRect.top);
        path.lineTo(backRect.left, backRect.top);
        return path;
    }

    public boolean isCrop() {
        return crop;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * View height divided by the crop side on screen, which is the zoom that makes the square fill
     * the view height; about 1.78 in the example.
     */
    public float getViewScale(float width, float height) {
        RectF backRect = getFitRect(width, height);
        float minViewWH = Math.min(backRect.width(), backRect.height());
        float minWH = minViewWH * scale;
        return height / minWH;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * If the file can't be opened or the rotation value is missing or not numeric, the exception
     * is logged and the previous rotation stays.
     */
    public void setRotation(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String sRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            this.rotation = Integer.parseInt(sRotation);
        } catch (Exception e) {
            Log.e(TAG, "error occurred when get rotation - " + filePath, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
            }
        }
    }
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

}
