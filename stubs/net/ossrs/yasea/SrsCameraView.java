package net.ossrs.yasea;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.seu.magicfilter.utils.MagicFilterType;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for yasea's SrsCameraView: the GL view of activity_rtmp_main. It opens the camera that
 * RtmpMenu measured (the front one when there is one), or the id it is given, through
 * android.hardware.Camera, applies the preview size and runs the camera's preview. Its own surface
 * is only cleared (no frames are drawn and no filter is applied); it keeps the chosen filter.
 */
public class SrsCameraView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private Camera mCamera;
    private int mCamId;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private MagicFilterType mFilterType = MagicFilterType.NONE;

    public SrsCameraView(Context context) {
        this(context, null);
    }

    public SrsCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts on the first front camera; with none, the last back one; with neither, id 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            mCamId = i;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                break;
            }
        }
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Releases the open camera, if any, and opens the camera with this id.
     */
    public synchronized void setCameraId(int id) {
        stopCamera();
        mCamId = id;
        mCamera = Camera.open(id);
    }

    public synchronized int getCameraId() {
        return mCamId;
    }

    /**
     * The open camera, or null before the camera is first opened.
     */
    public synchronized Camera getCamera() {
        return mCamera;
    }

    public synchronized void setPreviewResolution(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public synchronized void setFilter(MagicFilterType type) {
        mFilterType = type;
    }

    /**
     * Opens the current camera id if no camera is open, sets its preview size when one was given
     * and (re)starts its preview.
     */
    public synchronized void startCamera() {
        if (mCamera == null) {
            mCamera = Camera.open(mCamId);
        }
        mCamera.stopPreview();
        if (mPreviewWidth > 0 && mPreviewHeight > 0) {
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewSize(mPreviewWidth, mPreviewHeight);
            mCamera.setParameters(params);
        }
        mCamera.startPreview();
    }

    public synchronized void stopCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopCamera();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
