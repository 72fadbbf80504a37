package net.ossrs.yasea;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for yasea's SrsEncodeHandler: carries the encoder events' listener. The stand-in
 * publisher encodes nothing, so it never has an event to report.
 */
public class SrsEncodeHandler extends Handler {
    private final SrsEncodeListener mListener;

    public SrsEncodeHandler(SrsEncodeListener listener) {
        super(Looper.getMainLooper());
        mListener = listener;
    }

    /**
     * The encoder events a publisher's user receives.
     */
    public interface SrsEncodeListener {
        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }
}
