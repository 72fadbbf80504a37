/*
 * Holds a width and height, both starting at 0, and getRatio divides the width by the height.
 */
package com.weltara.app.camera.camera;

public class SquareSize {
    private int width = 0;
    private int height = 0;

    SquareSize() {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * A zero height gives Infinity, or NaN when the width is also zero.
     */
    public float getRatio() {
        return (float)this.width / this.height;
    }
}
