package net.ossrs.yasea;

import com.github.faucamp.simplertmp.RtmpHandler;
import com.seu.magicfilter.utils.MagicFilterType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for yasea's SrsPublisher: a plain publisher. It keeps the sizes, settings, orientation
 * and filter it is given and drives the camera view. startPublish parses
 * rtmp://host[:port]/app/stream and connects a socket to that host and port (1935 when none is
 * given) on a worker thread; no RTMP handshake or media is sent. Events go through the RtmpHandler:
 * onRtmpConnecting, then onRtmpConnected or onRtmpIOException; onRtmpIllegalArgumentException for a
 * URL of another form; stopPublish closes the socket and reports onRtmpStopped and
 * onRtmpDisconnected.
 */
public class SrsPublisher {
    private static final Pattern RTMP_URL = Pattern.compile("rtmp://([^/:]+)(?::(\\d{1,5}))?/([^/]+)/(.+)");
    private static final int DEFAULT_PORT = 1935;
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final SrsCameraView mCameraView;
    private RtmpHandler mRtmpHandler;
    private SrsEncodeHandler mEncodeHandler;
    private SrsRecordHandler mRecordHandler;

    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mOutputWidth;
    private int mOutputHeight;
    private boolean mVideoHDMode;
    private int mVideoBitrate;
    private int mFps;
    private int mGop;
    private int mScreenOrientation;
    private boolean mEncoding;
    private boolean mAudioRunning;

    // The socket of the current publish, connecting or connected; null when not publishing.
    private Socket mSocket;

    public SrsPublisher(SrsCameraView view) {
        mCameraView = view;
    }

    public void setRtmpHandler(RtmpHandler handler) {
        mRtmpHandler = handler;
    }

    public void setEncodeHandler(SrsEncodeHandler handler) {
        mEncodeHandler = handler;
    }

    public void setRecordHandler(SrsRecordHandler handler) {
        mRecordHandler = handler;
    }

    public SrsCameraView getmCameraView() {
        return mCameraView;
    }

    public int getCamraId() {
        return mCameraView.getCameraId();
    }

    public void setPreviewResolution(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
        mCameraView.setPreviewResolution(width, height);
    }

    public void setPreviewSize(int width, int height) {
        setPreviewResolution(width, height);
    }

    public void setOutputResolution(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void setVideoHDMode() {
        mVideoHDMode = true;
    }

    /**
     * Takes "width" and "height" (the output size), "bitrate", "fps" and "gop"; a missing key keeps
     * the current value.
     */
    public void setSettings(HashMap<String, Integer> params) {
        mOutputWidth = params.getOrDefault("width", mOutputWidth);
        mOutputHeight = params.getOrDefault("height", mOutputHeight);
        mVideoBitrate = params.getOrDefault("bitrate", mVideoBitrate);
        mFps = params.getOrDefault("fps", mFps);
        mGop = params.getOrDefault("gop", mGop);
    }

    public void setScreenOrientation(int orientation) {
        mScreenOrientation = orientation;
    }

    public void switchCameraFilter(MagicFilterType type) {
        mCameraView.setFilter(type);
    }

    public void startCamera() {
        mCameraView.startCamera();
    }

    /**
     * Opens the camera with this id unless it is the current one, and restarts the preview.
     */
    public void switchCameraFace(int id) {
        if (mCameraView.getCameraId() != id) {
            mCameraView.setCameraId(id);
        }
        mCameraView.startCamera();
    }

    public void startEncode() {
        mEncoding = true;
        mAudioRunning = true;
    }

    public void stopEncode() {
        mEncoding = false;
        stopAudio();
    }

    public void stopAudio() {
        mAudioRunning = false;
    }

    public void startPublish(final String rtmpUrl) {
        Matcher m = RTMP_URL.matcher(rtmpUrl == null ? "" : rtmpUrl);
        final int port = m.matches() && m.group(2) != null ? Integer.parseInt(m.group(2)) : DEFAULT_PORT;
        if (!m.matches() || port > 65535) {
            mRtmpHandler.notifyRtmpIllegalArgumentException(
                    new IllegalArgumentException("Not an rtmp://host[:port]/app/stream URL: " + rtmpUrl));
            return;
        }
        final String host = m.group(1);

        stopPublish();
        final Socket socket = new Socket();
        synchronized (this) {
            mSocket = socket;
            mRtmpHandler.notifyRtmpConnecting("Connecting to " + host + ":" + port);
        }
        startEncode();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    synchronized (SrsPublisher.this) {
                        if (mSocket == socket) {
                            mRtmpHandler.notifyRtmpConnected("Connected to " + rtmpUrl);
                        }
                    }
                } catch (IOException e) {
                    synchronized (SrsPublisher.this) {
                        // A stopPublish meanwhile closed the socket and has reported already.
                        if (mSocket != socket) {
                            return;
                        }
                        mSocket = null;
                        mRtmpHandler.notifyRtmpIOException(e);
                    }
                    closeQuietly(socket);
                }
            }
        }, "SrsPublisher").start();
    }

    /**
     * Closes the current publish's socket and reports onRtmpStopped and onRtmpDisconnected; does
     * nothing when not publishing.
     */
    public void stopPublish() {
        Socket socket;
        synchronized (this) {
            socket = mSocket;
            if (socket == null) {
                return;
            }
            mSocket = null;
            mRtmpHandler.notifyRtmpStopped();
            mRtmpHandler.notifyRtmpDisconnected();
        }
        closeQuietly(socket);
        stopEncode();
    }

    // A recording exists only after a startRecord, which no caller makes, so the record calls below
    // have nothing to act on and report nothing.

    public void pauseRecord() {
    }

    public void resumeRecord() {
    }

    public void stopRecord() {
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
