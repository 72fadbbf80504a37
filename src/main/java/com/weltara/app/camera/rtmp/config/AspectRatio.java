/*
 * Integer codes for square and 16:9 framing, sent as an intent extra.
 */
package com.weltara.app.camera.rtmp.config;

public class AspectRatio {
    public static final int Size_1x1 = 0;
    public static final int Size_16x9 = 1;
}
