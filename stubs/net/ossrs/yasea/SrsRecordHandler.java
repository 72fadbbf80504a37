package net.ossrs.yasea;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Stand-in for yasea's SrsRecordHandler: carries the recording events' listener. Only a running
 * recording has events, and the stand-in publisher is never asked to start one, so it has none to
 * report.
 */
public class SrsRecordHandler extends Handler {
    private final SrsRecordListener mListener;

    public SrsRecordHandler(SrsRecordListener listener) {
        super(Looper.getMainLooper());
        mListener = listener;
    }

    /**
     * The recording events a publisher's user receives.
     */
    public interface SrsRecordListener {
        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIOException(IOException e);

        void onRecordIllegalArgumentException(IllegalArgumentException e);
    }
}
