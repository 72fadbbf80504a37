/*
 * Runs a list of FFmpegCommands one after another as a single command. execute() copies the list
 * into pendingQueue and starts its head; a StatusRelay on the head removes it when it is DONE and
 * starts the next one, while each getter reports the head's values, so the observer sees one job
 * whose rate and name change per step. The last step stays queued after it finishes, which lets
 * getStatus() report DONE; status and progress events are forwarded to the one pair of outer
 * listeners.
 */
package com.weltara.app.camera.editor.ffmpeg;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class MultiFFmpegCommand implements FFmpegCommand {

    /**
     * Steps not yet finished, with the running one at the head; empty until the first execute().
     */
    private Queue<FFmpegCommand> pendingQueue;
    /**
     * The full chain as given; never consumed, it fills the queue and drives getSavedLocation()
     * and afterExecute().
     */
    private List<FFmpegCommand> commands;

    private FFmpegCommand.OnStatusChangedListener statusListener;
    private FFmpegCommand.OnProgressListener progressListener;

    static String getTag() {
        return MultiFFmpegCommand.class.getCanonicalName();
    }

    public MultiFFmpegCommand() {
        pendingQueue = new LinkedBlockingQueue<>();
        commands = new ArrayList<>();
    }

    /**
     * Returns the live list, so adding to it before the first execute() changes what runs and what
     * afterExecute() cleans up.
     */
    public List<FFmpegCommand> getCommands(){
        return commands;
    }

    public MultiFFmpegCommand(FFmpegCommand... items) {
        pendingQueue = new LinkedBlockingQueue<>();
        commands = new ArrayList<>(items.length);
        for (FFmpegCommand item : items) {
            commands.add(item);
        }
    }

    public MultiFFmpegCommand(String name, Collection<FFmpegCommand> items) {
        pendingQueue = new LinkedBlockingQueue<>();
        commands = new ArrayList<>(items);
    }

    @Override
    public float getRate() {
        if (pendingQueue.isEmpty()) {
            return 0;
        } else {
            return pendingQueue.peek().getRate();
        }
    }

    @Override
    public Long getDuration() {
        if (pendingQueue.isEmpty()) {
            return null;
        } else {
            return pendingQueue.peek().getDuration();
        }
    }

    @Override
    public Long getTime() {
        if (pendingQueue.isEmpty()) {
            return null;
        } else {
            return pendingQueue.peek().getTime();
        }
    }

    @Override
    public int getStatus() {
        if (pendingQueue.isEmpty()) {
            return STATUS_IDLE;
        }

        // IDLE at the head counts as RUNNING, so the moment before a step starts does not read as
        // idle, and DONE passes through only for the last step. Example: with three steps and the
        // first one done, the queue still holds 3 items, so RUNNING is returned.
        switch (pendingQueue.peek().getStatus()) {
            case STATUS_IDLE:
                return STATUS_RUNNING;
            case STATUS_DONE:
                return pendingQueue.size() == 1 ? STATUS_DONE : STATUS_RUNNING;
        }
        return pendingQueue.peek().getStatus();
    }

    @Override
    public String getCommandName() {
        if (pendingQueue.isEmpty()) {
            return null;
        } else {
            return pendingQueue.peek().getCommandName();
        }
    }

    @Override
    public void cancel() {
        // Cancels only the running step; its CANCELING and CANCELED events reach the outer
        // listener through StatusRelay, and later steps are never started.
        if (!pendingQueue.isEmpty()) {
            pendingQueue.peek().cancel();
        }
    }

    /**
     * Starts from the first command when the state is IDLE. When it is FAILED, the failed command
     * runs again and the chain goes on from there, so retrying a failure in step 2 keeps the output
     * of step 1. An empty list throws.
     */
    @Override
    public synchronized void execute() {
        if (commands.isEmpty()) {
            throw new IllegalStateException("commands is empty.");
        }

        if (getStatus() == FFmpegCommand.STATUS_IDLE || getStatus() == FFmpegCommand.STATUS_FAILED) {
            // The queue is filled only when empty, that is on the first run; after a failure it
            // still holds the failed step and those after it.
            if (pendingQueue.isEmpty()) {
                pendingQueue.addAll(commands);
            }

            // Fresh relays are attached before execute() so the head's own RUNNING event is
            // forwarded.
            pendingQueue.peek().setOnStatusChangedListener(new StatusRelay());
            pendingQueue.peek().setOnProgressListener(new ProgressRelay());
            pendingQueue.peek().execute();
        }
    }

    @Override
    public boolean isProgressEnabled() {
        if (pendingQueue.isEmpty()) {
            return false;
        } else {
            return pendingQueue.peek().isProgressEnabled();
        }
    }

    @Override
    public String getSavedLocation() {
        // The chain's result is the last command's output path, read from the list so it is known
        // before, during and after the run.
        return commands.size() == 0 ? null : commands.get(commands.size() - 1).getSavedLocation();
    }

    @Override
    public void afterExecute() {
        // Cleans up every step, not only those still queued, so intermediate outputs of finished
        // steps built as temporary are removed too.
        for(FFmpegCommand item : commands) {
            item.afterExecute();
        }
    }

    @Override
    public void setOnStatusChangedListener(FFmpegCommand.OnStatusChangedListener listener) {
        statusListener = listener;
    }

    @Override
    public void setOnProgressListener(FFmpegCommand.OnProgressListener listener) {
        progressListener = listener;
    }

    final class StatusRelay implements FFmpegCommand.OnStatusChangedListener {

        @Override
        public void onStatusChanged() {

            synchronized (MultiFFmpegCommand.this) {
                // Advances only while more steps remain, leaving the last DONE at the head for
                // getStatus(). The next step's execute() raises its RUNNING event on this same
                // thread, re-entering a new relay while this lock is held; Java monitors are
                // reentrant, so that call does not block.
                if (pendingQueue.size() > 1 && pendingQueue.peek().getStatus() == FFmpegCommand.STATUS_DONE) {
                    pendingQueue.remove();
                    pendingQueue.peek().setOnStatusChangedListener(new StatusRelay());
                    pendingQueue.peek().setOnProgressListener(new ProgressRelay());
                    pendingQueue.peek().execute();
                }

                if (!pendingQueue.isEmpty()) {
                    switch (pendingQueue.peek().getStatus()) {
                        case FFmpegCommand.STATUS_CANCELING:
                            Log.d(getTag(), "@@@@@@ Multi Status Changed ! - Canceling");
                            break;
                        case FFmpegCommand.STATUS_CANCELED:
                            Log.d(getTag(), "@@@@@@ Multi Status Changed ! - Canceled");
                            break;
                        case FFmpegCommand.STATUS_FAILED:
                            Log.d(getTag(), "@@@@@@ Multi Status Changed ! - Failed");
                            break;
                        case FFmpegCommand.STATUS_DONE:
                            Log.d(getTag(), "@@@@@@ Multi Status Changed ! - Done");
                            break;
                        case FFmpegCommand.STATUS_RUNNING:
                            Log.d(getTag(), "@@@@@@ Multi Status Changed ! - Running");
                            break;
                        case FFmpegCommand.STATUS_IDLE:
                            Log.d(getTag(), "@@@@@@ Multi Status Changed ! - Idle");
                            break;
                        default:
                            Log.d(getTag(), "@@@@@@ Multi Status Changed ! - None");
                            break;
                    }

                    // Forwarded for every change of the current head; the outer listener reads the
                    // mapped status from getStatus() itself.
                    if (statusListener != null) {
                        statusListener.onStatusChanged();
                    }
                }
            }
        }
    }

    final class ProgressRelay implements FFmpegCommand.OnProgressListener {

        @Override
        public void onProgress() {
            if (progressListener != null) {
                progressListener.onProgress();
            }
        }
    }
}
