/*
 * Contract for items that paint themselves using SizeUtil's geometry.
 */
package com.weltara.app.camera.editor.trim.item;

import android.graphics.Canvas;
import android.support.annotation.NonNull;

public interface Drawable
{
    void draw(@NonNull Canvas canvas, @NonNull SizeUtil util);
}
