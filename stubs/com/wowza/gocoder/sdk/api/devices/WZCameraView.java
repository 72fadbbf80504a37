package com.wowza.gocoder.sdk.api.devices;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Stand-in for the Wowza GoCoder SDK's WZCameraView: the camera preview of activity_live and
 * activity_studiolive. startPreview opens the first camera through android.hardware.Camera and
 * shows its preview on this view's surface; stopPreview releases the camera and leaves the preview
 * paused until onResume starts it again.
 */
public class WZCameraView extends SurfaceView {
    private Camera mCamera;
    private boolean mPaused;

    public WZCameraView(Context context) {
        super(context);
    }

    public WZCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void startPreview() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open(0);
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
            mPaused = false;
        } catch (IOException | RuntimeException e) {
            // No camera or no surface: there is no preview.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mPaused = true;
        }
    }

    public synchronized void onResume() {
        if (mPaused) {
            startPreview();
        }
    }

    public synchronized boolean isPreviewing() {
        return mCamera != null;
    }

    public synchronized boolean isPreviewPaused() {
        return mPaused;
    }
}
