/*
 * Touch contract: onDown claims a press at a view point and media time, onMove applies millisecond
 * deltas, and onUp ends the gesture.
 */
package com.weltara.app.camera.editor.trim.item;

import android.support.annotation.NonNull;

public interface Movable
{
    boolean isMovable(@NonNull SizeUtil util, float x, float y, long position);
    boolean onDown(@NonNull SizeUtil util, float x, float y, long position);
    boolean onMove(@NonNull SizeUtil util, long delta);
    void onUp(@NonNull SizeUtil util);
}
