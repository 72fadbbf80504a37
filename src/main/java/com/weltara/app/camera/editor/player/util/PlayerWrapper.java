/*
 * Wraps an ExoPlayer that plays a local video file, optionally within a section, and turns player
 * callbacks into a simpler state and event stream for listeners. load creates and prepares the
 * player. PlayerAnalyticsListener reacts to player events: it marks the wrapper prepared, applies
 * the wanted play flag and calls dispatchStateChange. dispatchStateChange reports state changes
 * and restarts pollPosition, which reschedules itself through PlayerHandler while playing and
 * pauses at the section end. The player field is static, so load or release on any instance
 * affects every instance.
 */
package com.weltara.app.camera.editor.player.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.DefaultAnalyticsListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.weltara.app.camera.editor.trim.Section;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerWrapper {

    private static final String TAG = PlayerWrapper.class.getName();

    public interface PlayerWrapperEventListener {
        /**
         * player가 생성된 후, 동영상을 load했을 때 호출된다.
         */
        void onLoaded();

        /**
         * State가 변경될 때마다 호출된다.
         * @see PlayerWrapper#getStateName()
         */
        void onStateChanged(int state);

        /**
         * SeekTo가 호출된 후와 일정간격으로 현재 position을 알려줄때 호출된다. (기본 100ms)
         */
        void onSeek(long position, boolean fromUser);

        /**
         * Gives the decoded video size and the rotation the player has not applied itself.
         */
        void onVideoSizeChanged(int width, int height, int rotation);
    }

    /**
     * Empty implementations, so a listener overrides only the callbacks it needs.
     */
    public abstract static class DefaultPlayerWrapperEventListener implements PlayerWrapperEventListener {
        @Override
        public void onLoaded() {
        }

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onSeek(long position, boolean fromUser) {
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int rotation) {
        }
    }

    /**
     * Player Error
     */
    public static final int STATE_ERROR = -1;
    /**
     * Player loading start state
     */
    public static final int STATE_LOADING = 1;
    /**
     * Buffering state
     */
    public static final int STATE_BUFFERING = 2;
    /**
     * PAUSE state
     */
    public static final int STATE_PAUSE = 3;
    /**
     * Player 생성안된 상태
     */
    public static final int STATE_NONE = 0;
    /**
     * Playing state
     */
    public static final int STATE_PLAYING = 4;

    /**
     * Interval in ms between position polls while playing.
     */
    public static final int DEFAULT_SEEK_DELAY = 100;
    /**
     * Interval used once the position is within two normal intervals of the section end, so the
     * end is caught more tightly.
     */
    public static final int SMALL_SEEK_DELAY = 10;
    /**
     * Shared by all instances; lock guards its creation in load and its release in release.
     */
    private static SimpleExoPlayer player = null;
    private static final Object lock = new Object();

    private List<PlayerWrapperEventListener> eventListeners = new ArrayList<>();
    private String filePath = null;
    private int seekObserveDelay = DEFAULT_SEEK_DELAY;
    /**
     * Set by the first READY, load-completed, load-error or load-canceled event after load; until
     * then getState reports loading.
     */
    private volatile boolean prepared = false;
    /**
     * The play flag this wrapper wants. The READY handler copies it onto the player, so play() can
     * seek first and let playback start once the player is ready again.
     */
    private volatile boolean playWhenReady = false;
    private volatile int lastState = STATE_NONE;
    /**
     * Created with the constructing thread's Looper, so the wrapper must be built on a thread that
     * has one; polls and messages run there.
     */
    private PlayerHandler handler = new PlayerHandler();
    /**
     * Optional start/end limit, in the same millisecond positions the player reports.
     */
    private Section playSection;

    /**
     * Logs the caller's stack trace with the file and state, then frees the shared player and
     * resets the per-load state. lastState is reset too, so the next load reports its first state.
     */
    public void release() {

        String stackTrace = "";
        try {
            StringWriter errors = new StringWriter();
            PrintWriter pw = new PrintWriter(errors);
            (new Exception("Exception for print stack trace.")).printStackTrace(pw);
            pw.close();

            stackTrace = errors.toString();
        } catch (Exception e) {
            //failed to get stack trace.
        }

        Log.d(TAG,"ExoPlayer\n" +
                "============================================================\n" +
                " Release File: " + filePath + "\n" +
                " Player : " + (player == null? "null": getStateName()) + "\n" +
                "\n" +
                stackTrace + "\n" +
                "============================================================");

        if (player != null) {
            synchronized (lock) {
                player.release();
                player = null;
            }
        }
        filePath = null;
        prepared = false;
        playWhenReady = false;
        lastState = STATE_NONE;
    }

    /**
     * Releases any previous player first, then prepares a new one for the local file. Nothing
     * plays until play(), because release cleared playWhenReady and the READY handler applies that
     * flag.
     */
    public Player load(@NonNull Context context, @NonNull String filePath) {

        release();

        this.filePath = filePath;

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "YellowStream"));

        // This is the MediaSource representing the media to be played.
        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.fromFile(new File(filePath)));

        synchronized (lock) {
            player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
            player.addAnalyticsListener(new PlayerAnalyticsListener());
            // Prepare the player with the source.
            player.prepare(videoSource);
        }
        return player;
    }

    /**
     * No player gives none, and before the first load event the state is loading. After that, IDLE
     * counts as an error, and READY or ENDED become playing or pause depending on the player's
     * play flag, so an ended clip whose flag was cleared reads as pause.
     */
    public int getState() {
        if (player != null) {
            if (!prepared) {
                return STATE_LOADING;
            }

            switch (player.getPlaybackState()) {
                case Player.STATE_IDLE:
                    return STATE_ERROR;
                case Player.STATE_BUFFERING:
                    return STATE_BUFFERING;
                default:
                    return player.getPlayWhenReady()? STATE_PLAYING : STATE_PAUSE;
            }
        } else {
            return STATE_NONE;
        }
    }

    public String getStateName() {
        switch (getState()) {
            case STATE_NONE: return "None";
            case STATE_ERROR: return "Error";
            case STATE_LOADING: return "Loading";
            case STATE_BUFFERING: return "Buffering";
            case STATE_PAUSE: return "Pause";
            case STATE_PLAYING: return "Playing";
            default: return "None";
        }
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public long getDuration() {
        return (player != null) ? player.getDuration() : 0;
    }

    public long getPosition() {
        return (player != null) ? player.getCurrentPosition() : 0;
    }

    /**
     * Zero or a negative value falls back to the 100 ms default.
     */
    public void setSeekObserveDelay(int delayMillis) {
        this.seekObserveDelay = (delayMillis <= 0) ? DEFAULT_SEEK_DELAY : delayMillis;
    }

    public int getSeekObserveDelay() {
        return this.seekObserveDelay;
    }

    public void seekTo(long pos) {
        if (player != null) {
            player.seekTo(pos);
        }
    }

    /**
     * Needs a non-null player. True at playback end or within 10 ms of the section end; with an
     * end of 5000, position 4995 counts but 4990 does not.
     */
    private boolean isNearEnd() {
        return player.getPlaybackState() == Player.STATE_ENDED
                || (playSection != null && playSection.getEnd() - 10 < getPosition());
    }

    /**
     * Acts only from pause or buffering. If the position is at the end or before the section
     * start, it seeks to the section start (or 0) and leaves starting to the READY handler. For
     * example, section 2000–5000 at position 4995 restarts at 2000.
     */
    public void play() {
        if ((getState() == STATE_PAUSE) || (getState() == STATE_BUFFERING)) {
            playWhenReady = true;
            if (isNearEnd()
                    || ((playSection != null) && (getPosition() < playSection.getStart()))) {
                player.seekTo((playSection != null) ? playSection.getStart() : 0);
            } else {
                player.setPlayWhenReady(playWhenReady);
            }
        }
    }

    /**
     * Acts only from playing or buffering; clearing the wanted flag also keeps the READY handler
     * from restarting playback.
     */
    public void pause() {
        if ((getState() == STATE_PLAYING || getState() == STATE_BUFFERING)) {
            playWhenReady = false;
            player.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Setting a section pauses playback first; passing null removes the limit without pausing.
     */
    public void setPlaySection(@Nullable Section section) {
        Log.d(TAG, "-------- set play section :: " + section);
        if (section != null) {
            pause();
        }
        this.playSection = section;
    }

    public void addEventListener(PlayerWrapperEventListener playerWrapperEventListener) {
        eventListeners.add(playerWrapperEventListener);
    }

    private void notifyLoaded() {
        if (player != null) {
            for (PlayerWrapperEventListener eventListener: eventListeners) {
                eventListener.onLoaded();
            }
        }
    }

    /**
     * Runs after each player event. It restarts the position poll for the current state, then
     * notifies listeners only if the state differs from the last one sent.
     */
    private void dispatchStateChange() {

        int state = getState();

        //다음에 상태를 정확하게 캐치할 수 있도록 체크해준다.
        pollPosition();

        //상태가 변경될때만 이벤트를 전달한다.
        if ((player != null) && state != lastState) {
            this.lastState = state;
            for (PlayerWrapperEventListener eventListener : eventListeners) {
                eventListener.onStateChanged(state);
            }
        }
    }

    private void notifySeek(long pos, boolean fromUser) {
        if (player == null) {
            return;
        }
        for (PlayerWrapperEventListener eventListener: eventListeners) {
            eventListener.onSeek(pos, fromUser);
        }
    }

    /**
     * A self-rescheduling poll. While playing and not near the end, it reports the position and
     * schedules the next poll after the delay. Near the end, it pauses and reports the end
     * position; if not playing but ended, it only reports the end. The loop stops with playback
     * until dispatchStateChange restarts it.
     */
    private void pollPosition() {
        if (player == null) {
            return;
        }

        int delay = this.seekObserveDelay;
        // With a delay of 100 and an end of 5000, any position past 4800 switches to polling every
        // 10 ms.
        if ((playSection != null)
                && (playSection.getEnd() - (delay * 2) < getPosition())) {
            delay = SMALL_SEEK_DELAY;
        }

        if (getState() == STATE_PLAYING) {
            if (!isNearEnd()) {
                // This message carries no token, so the removal below does not cancel it.
                handler.sendEmptyMessage(PlayerHandler.MESSAGE_SEEK_OBSERVING);
                // A poll still scheduled from an earlier dispatch is replaced, so one loop runs.
                handler.removeCallbacksAndMessages(this);
                // Posted with this wrapper as the token, so the next
                // removeCallbacksAndMessages(this) finds it.
                handler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        pollPosition();
                    }
                }, this, SystemClock.uptimeMillis() + delay);
            } else {
                pause();
                handler.sendEmptyMessage(PlayerHandler.MESSAGE_SEEK_ENDED);
            }
        } else if (player.getPlaybackState() == Player.STATE_ENDED) {
            handler.sendEmptyMessage(PlayerHandler.MESSAGE_SEEK_ENDED);
        }
    }

    /**
     * Updates the wrapper's prepared and wanted-play flags from player events before dispatching
     * state.
     */
    class PlayerAnalyticsListener extends DefaultAnalyticsListener {
        @Override
        public void onPlayerStateChanged(AnalyticsListener.EventTime eventTime, boolean playWhenReady, int playbackState) {

            if (player == null) {
                return;
            }

            // READY applies the wanted play flag and, the first time, marks the wrapper loaded.
            // ENDED clears the wanted flag, so the player stops and a later play() rewinds.
            switch (playbackState) {
                case Player.STATE_READY:
                    if (PlayerWrapper.this.playWhenReady != player.getPlayWhenReady()) {
                        player.setPlayWhenReady(PlayerWrapper.this.playWhenReady);
                    }

                    if (player != null && (prepared == false)) {
                        prepared = true;
                        notifyLoaded();
                    }
                    break;
                case Player.STATE_ENDED:
                    if (PlayerWrapper.this.playWhenReady) {
                        PlayerWrapper.this.playWhenReady = false;
                        player.setPlayWhenReady(PlayerWrapper.this.playWhenReady);
                    }
                    break;
            }

            Log.d(TAG, "ExoPlayer - onPlayerStateChanged :::::: " +
                    "playWhenReady: " + playWhenReady +
                    ", playbackState: " + getStateName(playbackState) + "(" + playbackState + ")" +
                    ", getStateName(): " + getStateName());

            dispatchStateChange();

        }

        @Override
        public void onLoadCompleted(AnalyticsListener.EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            // A completed load also counts as prepared; whichever of this and READY comes first
            // fires onLoaded.
            if (player != null && (prepared == false)) {
                prepared = true;
                notifyLoaded();
            }

            Log.d(TAG, "ExoPlayer - onLoadCompleted :::::: " +
                    "getStateName(): " + getStateName());
            dispatchStateChange();
        }

        @Override
        public void onLoadError(AnalyticsListener.EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            // Errors and cancels mark the wrapper prepared without onLoaded, so getState stops
            // reporting loading and shows the player's own state, such as IDLE as an error.
            if (player != null && (prepared == false)) {
                prepared = true;
            }

            dispatchStateChange();
        }

        @Override
        public void onLoadCanceled(AnalyticsListener.EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            if (player != null && (prepared == false)) {
                prepared = true;
            }

            dispatchStateChange();
        }

        @Override
        public void onSeekProcessed(AnalyticsListener.EventTime eventTime) {
            // A finished seek is reported with fromUser false, while the position poll reports
            // true.
            notifySeek(getPosition(), false);
        }

        @Override
        public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            for (PlayerWrapperEventListener eventListener : eventListeners) {
                eventListener.onVideoSizeChanged(width, height, unappliedRotationDegrees);
            }
        }
    }

    /**
     * Names ExoPlayer's playback state ints, not the wrapper's. It reads Player's public STATE_
     * fields by reflection once into stateNames; unknown values give an empty string.
     */
    public static String getStateName(int state) {
        if (stateNames.isEmpty()) {
            for (Field field: Player.class.getFields()) {
                if (field.getName().startsWith("STATE_")) {
                    try {
                        stateNames.put((Integer) field.get(null), field.getName());
                    } catch (Exception e) {
                        //nothing
                    }
                }
            }
        }

        return stateNames.containsKey(state) ? stateNames.get(state) : "";
    }

    private static final Map<Integer, String> stateNames = new HashMap<>();

    /**
     * Runs on the handler's thread. Observing reports the current position; ended reports the
     * section end or, without a section, the duration.
     */
    class PlayerHandler extends Handler {
        private static final int MESSAGE_SEEK_ENDED = 102;
        private static final int MESSAGE_SEEK_OBSERVING = 101;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SEEK_OBSERVING:
                    notifySeek(getPosition(), true);
                    break;
                case MESSAGE_SEEK_ENDED:
                    notifySeek((playSection != null)? playSection.getEnd() : getDuration(), true);
                    break;
            }
        }
    }
}
