/*
 * Draws the crop overlay for a CropInfo: a translucent black fill outside the crop square and a
 * stroked border around it. Each draw asks CropInfo for the path and the bound at the view's
 * current size. Those calls also clamp the crop offset, so the overlay follows changes once
 * invalidate runs.
 */
package com.weltara.app.camera.editor.player.crop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import com.weltara.beta.R;

public class CropView extends View{

    private CropInfo cropInfo;
    private int strokeColor;
    private float strokeWidth;


    public CropView(Context context) {
        super(context);
        loadStyle();
    }

    public CropView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadStyle();
    }

    public CropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStyle();
    }

    /**
     * Attaching info switches it into crop mode and redraws; null removes the overlay on the next
     * draw.
     */
    public void setCropInfo(CropInfo cropInfo) {
        this.cropInfo = cropInfo;
        if (this.cropInfo != null) {
            this.cropInfo.setCrop(true);
        }
        invalidate();
    }

    public CropInfo getCropInfo() {
        return this.cropInfo;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing is drawn before layout gives the view a size, or while there is no crop info.
        if (cropInfo == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        Paint paint = new Paint();

        //draw background
        paint.setStyle(Paint.Style.FILL);
        // Alpha 130 of 255 dims the area outside the crop by about half.
        int alpha  = 130;
        paint.setColor(Color.argb(alpha, 0, 0, 0));
        canvas.drawPath(cropInfo.getBackgroundPath(getWidth(), getHeight()), paint);

        //draw crop line
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        // Passing the stroke width insets the rect by half of it, so the border is drawn just
        // inside the crop square.
        canvas.drawRect(cropInfo.getCropBound(getWidth(), getHeight(), strokeWidth), paint);

    }

    private void loadStyle() {

        Resources resources = getContext().getResources();
        Resources.Theme theme = getContext().getTheme();
        strokeWidth = resources.getDimension(R.dimen.crop_stroke_size);
        strokeColor = ResourcesCompat.getColor(resources, R.color.color_crop_stroke, theme);
    }

}
