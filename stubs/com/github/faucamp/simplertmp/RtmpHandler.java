package com.github.faucamp.simplertmp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.net.SocketException;

/**
 * Stand-in for simplertmp's RtmpHandler: the publisher reports its connection events through the
 * notify methods from any thread, and the handler hands them to the RtmpListener on the main
 * looper.
 */
public class RtmpHandler extends Handler {
    private static final int MSG_RTMP_CONNECTING = 0;
    private static final int MSG_RTMP_CONNECTED = 1;
    private static final int MSG_RTMP_STOPPED = 2;
    private static final int MSG_RTMP_DISCONNECTED = 3;
    private static final int MSG_RTMP_IO_EXCEPTION = 4;
    private static final int MSG_RTMP_ILLEGAL_ARGUMENT_EXCEPTION = 5;

    /**
     * This stub holds the listener strongly for the handler's whole life, while the library's
     * RtmpHandler keeps it in a WeakReference.
     */
    private final RtmpListener mListener;

    public RtmpHandler(RtmpListener listener) {
        // This stub always uses the main looper, whatever thread builds it, while the library's
        // handler takes the looper of the thread that constructs it.
        super(Looper.getMainLooper());
        mListener = listener;
    }

    public void notifyRtmpConnecting(String msg) {
        obtainMessage(MSG_RTMP_CONNECTING, msg).sendToTarget();
    }

    public void notifyRtmpConnected(String msg) {
        obtainMessage(MSG_RTMP_CONNECTED, msg).sendToTarget();
    }

    public void notifyRtmpStopped() {
        sendEmptyMessage(MSG_RTMP_STOPPED);
    }

    public void notifyRtmpDisconnected() {
        sendEmptyMessage(MSG_RTMP_DISCONNECTED);
    }

    public void notifyRtmpIOException(IOException e) {
        obtainMessage(MSG_RTMP_IO_EXCEPTION, e).sendToTarget();
    }

    public void notifyRtmpIllegalArgumentException(IllegalArgumentException e) {
        obtainMessage(MSG_RTMP_ILLEGAL_ARGUMENT_EXCEPTION, e).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_RTMP_CONNECTING:
                mListener.onRtmpConnecting((String) msg.obj);
                break;
            case MSG_RTMP_CONNECTED:
                mListener.onRtmpConnected((String) msg.obj);
                break;
            case MSG_RTMP_STOPPED:
                mListener.onRtmpStopped();
                break;
            case MSG_RTMP_DISCONNECTED:
                mListener.onRtmpDisconnected();
                break;
            case MSG_RTMP_IO_EXCEPTION:
                mListener.onRtmpIOException((IOException) msg.obj);
                break;
            case MSG_RTMP_ILLEGAL_ARGUMENT_EXCEPTION:
                mListener.onRtmpIllegalArgumentException((IllegalArgumentException) msg.obj);
                break;
        }
    }

    /**
     * The RTMP events a publisher's user receives. The stand-in publisher sends no media, so the
     * streaming, rate and socket/state exception events are never reported.
     */
    public interface RtmpListener {
        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }
}
