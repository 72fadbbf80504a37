/*
 * Wraps one FFmpeg invocation through the bravobit FFmpeg library and tracks it as a small state
 * machine. execute() starts the task and sets RUNNING; the library then calls onProgress(), which
 * parses the time= field of FFmpeg's status lines into milliseconds, and onSuccess() or
 * onFailure(), which set DONE, FAILED or CANCELED. Each status change is logged and passed to the
 * one status listener, and parsed progress to the one progress listener. Builder collects the
 * arguments, appends the output path last and can mark the output as temporary so afterExecute()
 * deletes it.
 */
package com.weltara.app.camera.editor.ffmpeg;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.weltara.app.camera.editor.trim.Section;
import com.weltara.beta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import nl.bravobit.ffmpeg.FFcommandExecuteResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFtask;

public class SingleFFmpegCommand implements FFmpegCommand, FFcommandExecuteResponseHandler {

    /**
     * Package-private; written under the object lock in execute(), cancel(), onSuccess() and
     * onFailure().
     */
    int status;
    private FFtask task;
    private String[] arguments;
    private Context context;

    /**
     * Current position of the output in ms, parsed from progress lines; null until the first one
     * arrives and not reset by a retry.
     */
    private Long time;
    /**
     * Expected output length in ms; rate and progress are computed only when it is positive.
     */
    private Long duration;
    private Collection<Section> sections;
    private String commandName;

    private String savedLocation;
    /**
     * Set for temporary outputs; afterExecute() then deletes the file at savedLocation.
     */
    private boolean removeSavedFile;

    private FFmpegCommand.OnProgressListener progressListener;
    private FFmpegCommand.OnStatusChangedListener statusListener;

    private static String getTag() {
        return SingleFFmpegCommand.class.getCanonicalName();
    }

    protected SingleFFmpegCommand(@NonNull Context context, @NonNull String[] arguments, @NonNull String savedLocation, @NonNull Long duration, @Nullable Collection<Section> sections) {
        status = FFmpegCommand.STATUS_IDLE;

        this.context = context;
        this.arguments = arguments;
        this.sections = sections;
        this.duration = duration;
        this.savedLocation = savedLocation;
    }

    public void setCommandName(String name) {
        commandName = name;
    }

    protected void raiseStatusChangedEvent() {
        switch(status){
            case STATUS_CANCELING:
                Log.d(getTag(), "@@@ Status Changed ! - Canceling");
                break;
            case STATUS_CANCELED:
                Log.d(getTag(), "@@@ Status Changed ! - Canceled");
                break;
            case STATUS_FAILED:
                Log.d(getTag(), "@@@ Status Changed ! - Failed");
                break;
            case STATUS_DONE:
                Log.d(getTag(), "@@@ Status Changed ! - Done");
                break;
            case STATUS_RUNNING:
                Log.d(getTag(), "@@@ Status Changed ! - Running");
                break;
            case STATUS_IDLE:
                Log.d(getTag(), "@@@ Status Changed ! - Idle");
                break;
            default:
                Log.d(getTag(), "@@@ Status Changed ! - None");
                break;
        }

        if (statusListener != null) {
            statusListener.onStatusChanged();
        }
    }

    @Override
    public float getRate() {
        // Example: time 45000 and duration 90000 give 50.0; a time at or past the duration is
        // capped at 100, and with no time or a non-positive duration the rate is 0.
        if (duration == null || duration <= 0 || time == null) {
            return 0;
        } else if (duration <= time) {
            return 100;
        }

        return (float)time / duration * 100;
    }

    @Override
    public Long getDuration() {
        return duration;
    }

    @Override
    public Long getTime() {
        return time;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getCommandName() {
        // With more than one section, sections are laid end to end and the one holding the current
        // time gives the index: with sizes 10000 and 20000, a time of 15000 lies in the second
        // range, so ffmpeg_sections is formatted with 2 and 2. If no range holds the time, the
        // plain commandName is returned.
        if (sections != null && sections.size() > 1 && time != null) {
            long offset = 0;
            int index = -1;
            int position = 0;
            for (Section section : sections) {
                if (new Section(offset, offset + section.size()).contains(time)) {
                    index = position + 1;
                    break;
                } else {
                    position++;
                    offset += section.size();
                }
            }
            if (index > 0) {
                return context.getString(R.string.ffmpeg_sections, index, sections.size());
            }
        }
        return commandName;
    }

    @Override
    public synchronized void cancel() {
        // Only a RUNNING task can be canceled; the end of the task is then handled by onFailure(),
        // which turns CANCELING into CANCELED.
        if (status == STATUS_RUNNING) {
            status = STATUS_CANCELING;
            task.sendQuitSignal();
            raiseStatusChangedEvent();
        }
    }

    @Override
    public synchronized void execute() {
        // A FAILED command runs again with the same arguments; in DONE, RUNNING, CANCELING or
        // CANCELED the call does nothing.
        if (status == STATUS_IDLE || status == STATUS_FAILED) {

            StringBuilder builder = new StringBuilder();

            builder.append("FFMPEG ::: Execute command");
            builder.append(System.lineSeparator());

            builder.append("=============== Arguments ===============");
            for (String arg : arguments) {
                builder.append(System.lineSeparator() + arg);
            }
            builder.append(System.lineSeparator());
            builder.append("=========================================");

            Log.d(getTag(), builder.toString());

            // Status is set after the task starts and then announced, so a listener reading
            // getStatus() in the callback sees RUNNING.
            task = FFmpeg.getInstance(context).execute(arguments, this);
            status = FFmpegCommand.STATUS_RUNNING;

            raiseStatusChangedEvent();
        }
    }

    @Override
    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        statusListener = listener;
    }

    @Override
    public void setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public boolean isProgressEnabled() {
        // Both values must be positive, so the dialog's bar stays indeterminate until a progress
        // line with a time above zero has been parsed.
        return duration != null && time != null && duration > 0 && time > 0;
    }

    @Override
    public String getSavedLocation() {
        return savedLocation;
    }

    @Override
    public void afterExecute() {
        // Runs only when removeSavedFile was set, as Builder does for asTemp(); any exception is
        // logged and swallowed so cleanup does not throw.
        if (removeSavedFile) {
            try {
                File saved = new File(savedLocation);
                Log.d(getTag(), "!!! delete saved file - " + savedLocation);
                if (saved.exists()) {
                    saved.delete();
                } else {
                    Log.d(getTag(), "!!! saved file not exists - " + savedLocation);
                }
            } catch (Exception ex) {
                Log.e(getTag(), "!!! error occurred when delete saved file - " + savedLocation, ex);
            }
        }
    }

    public void setRemoveSavedFile(boolean removeSavedFile) {
        this.removeSavedFile = removeSavedFile;
    }

    @Override
    public synchronized void onSuccess(String message) {
        Log.d(getTag(), "FFMPEG :: onSuccess >> \n" + message);
        status = STATUS_DONE;
        raiseStatusChangedEvent();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onProgress(String message) {
        // -1 marks a line that is not a progress line or did not parse; such lines are only
        // logged.
        long ms = -1;
        try {
            String line = message.trim();
            // Example: "frame= 120 fps=30 q=28.0 size= 512kB time=00:01:02.50 bitrate= 850kbits/s"
            // gives 0*3600000 + 1*60000 + 2.50*1000 = 62500 ms.
            if (line.startsWith("frame=")) {
                line = line.substring(line.indexOf("time=") + 5);
                line = line.substring(0, line.indexOf("bitrate=")).trim();
                String[] times = line.split(":");
                ms = Long.parseLong(times[0]) * 60 * 60 * 1000;
                ms += Long.parseLong(times[1]) * 60 * 1000;
                ms += Double.parseDouble(times[2]) * 1000;
            }
        } catch (Exception ex) {

        }

        if (ms >= 0) {
            time = ms;
            if (progressListener != null) {
                progressListener.onProgress();
            }
        } else {
            Log.d(getTag(), "FFMPEG :: onProgress >> " + message);
        }
    }

    @Override
    public synchronized void onFailure(String message) {
        // A failure while RUNNING becomes FAILED; while CANCELING it is the end of a quit request
        // and becomes CANCELED; in any other state only this log line remains.
        Log.w(getTag(), "FFMPEG :: onFailure >> \n" + message);

        // 에러 발생
        if (status == STATUS_RUNNING) {
            status = STATUS_FAILED;
            raiseStatusChangedEvent();
        } else if (status == STATUS_CANCELING) {
            status = STATUS_CANCELED;
            raiseStatusChangedEvent();
        }

    }

    @Override
    public void onFinish() {

    }

    /**
     * Extends ArrayList so FFmpeg arguments can be added with add() or addAll() before build(),
     * which appends the output path as the last argument.
     */
    public static class Builder extends ArrayList<String> {

        private Context context;
        private String savePath;
        private long duration;
        private Collection<Section> sections;
        private boolean temporary = false;
        private String name;
        private boolean built = false;

        public Builder(Context context, long duration, String... args) {
            this.context = context;
            this.duration = duration;
            // The public save path is generated here, so the Weltara folder is created even if
            // asTemp() replaces the path later.
            savePath = FFmpegCommand.generateSaveLocation();
            for (String item : args) {
                this.add(item);
            }
        }

        /**
         * Replaces the public path with a temp file in the app data directory and makes the built
         * command delete it in afterExecute().
         */
        public Builder asTemp(String extension) {
            this.savePath = FFmpegCommand.generateTempLocation(context, extension);
            this.temporary = true;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setName(int resId) {
            this.name = context.getString(resId);
            return this;
        }

        public Builder setName(int resId, Object... formatArgs) {
            this.name = context.getString(resId, formatArgs);
            return this;
        }

        public Builder setSections(Collection<Section> sections) {
            this.sections = sections;
            return this;
        }

        public SingleFFmpegCommand build() {
            // At least one argument is required; build() may run only once because it appends
            // savePath to this list, and a second call would append it again.
            if (size() == 0) {
                throw new IllegalStateException("this is empty.");
            }

            if (built) {
                throw new IllegalStateException("already built.");
            }

            built = true;

            add(savePath);

            // The list is copied to an array here, so adding to the builder afterwards does not
            // change the command's arguments.
            SingleFFmpegCommand result = new SingleFFmpegCommand(context, toArray(new String[size()]), savePath, duration, sections);
            // An empty name counts as no name, so getCommandName() returns null unless sections
            // apply.
            if (name != null && !name.isEmpty()) {
                result.setCommandName(name);
            }
            if (temporary) {
                result.setRemoveSavedFile(true);
            }

            return result;
        }

        public static Builder create(Context context, long duration, String... args) {
            return new Builder(context, duration, args);
        }
    }
}
