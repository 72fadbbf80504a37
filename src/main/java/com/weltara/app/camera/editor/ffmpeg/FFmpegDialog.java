/*
 * Shows a dialog that starts an FFmpegCommand and mirrors its progress. The constructor registers
 * one ProgressUpdater as both progress and status listener, executes the command and starts a
 * one-second polling loop; listener callbacks post redraws to the Handler. On DONE the dialog
 * closes after DISMISS_DELAY, on CANCELED at once, and on FAILED it switches to the error group
 * with retry and cancel buttons. Each close path notifies OnClosedListener, if set, and then calls
 * afterExecute() on the command.
 */
package com.weltara.app.camera.editor.ffmpeg;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weltara.app.camera.editor.trim.item.CurrentTime;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.beta.R;

import nl.bravobit.ffmpeg.FFmpeg;

public class FFmpegDialog extends Dialog {

    /**
     * Milliseconds the finished dialog stays on screen before it closes on DONE.
     */
    public static final int DISMISS_DELAY = 2000;

    private ProgressUpdater progressUpdater;
    private CurrentTime.TimeFormatter elapsedFormatter;
    private CurrentTime.TimeFormatter processedFormatter;
    private FFmpegCommand command;

    private ViewGroup errorGroup;
    private ViewGroup progressGroup;

    private TextView rateText;
    private TextView timeText;
    private TextView elapsedText;
    private TextView sectionText;
    private TextView errorText;

    private Button retryButton;
    private Button cancelButton;
    private Button retryCancelButton;

    private ProgressBar progressBar;

    private Handler handler;
    /**
     * Wall-clock start of the current attempt; reset on retry so the elapsed time counts from the
     * retry, not from the first run.
     */
    private long startTime;

    private OnClosedListener closedListener;

    public void setOnClosedListener(OnClosedListener listener) {
        this.closedListener = listener;
    }

    public interface OnClosedListener {
        void onClosed(boolean canceled);
    }

    public FFmpegDialog(@NonNull Context context, @NonNull FFmpegCommand command) {
        super(context);

        this.command = command;

        setContentView(R.layout.dialog_ffmpeg_single_job);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Back presses and outside taps are ignored, so the dialog closes only through its buttons
        // or the command's own status changes.
        setCancelable(false);

        ButtonClickListener buttonClickListener = new ButtonClickListener();

        errorGroup = (ViewGroup) findViewById(R.id.errorMessage);
        errorText = (TextView) findViewById(R.id.tv_error_msg);
        errorText.setText(TSLocaleString.getErrorRetry());

        progressGroup = (ViewGroup) findViewById(R.id.progressGroup);

        rateText = (TextView)findViewById(R.id.rateTextView);
        timeText = (TextView)findViewById(R.id.timeTextView);
        progressBar = (ProgressBar)findViewById(R.id.renderingProgress);
        elapsedText = (TextView)findViewById(R.id.elapsedTextView);
        sectionText = (TextView)findViewById(R.id.sectionTextView);

        retryButton = (Button)findViewById(R.id.retryButton);
        retryButton.setText(TSLocaleString.getRetry());
        retryButton.setOnClickListener(buttonClickListener);

        retryCancelButton = (Button)findViewById(R.id.retryCancelButton);
        retryCancelButton.setText(TSLocaleString.getCancel());
        retryCancelButton.setOnClickListener(buttonClickListener);

        cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setText(TSLocaleString.getCancel());
        cancelButton.setOnClickListener(buttonClickListener);

        // Created on the thread that builds the dialog, so redraws posted from the command
        // callbacks run on that thread's looper.
        handler = new Handler();
        progressUpdater = new ProgressUpdater();
        // Listeners are set before execute(), because execute() announces RUNNING at once and that
        // event would otherwise be lost.
        command.setOnProgressListener(progressUpdater);
        command.setOnStatusChangedListener(progressUpdater);
        elapsedFormatter = new CurrentTime.DefaultTimeFormatter(false);
        processedFormatter = new CurrentTime.DefaultTimeFormatter(true);

        startTime = System.currentTimeMillis();
        command.execute();
        // This loop redraws the dialog once a second while the status is RUNNING, so the elapsed
        // time moves on without progress reports. It stops at the first other status.
        progressUpdater.pollProgress();
    }

    public void setElapsedTimeFormatter(CurrentTime.TimeFormatter formatter) {
        elapsedFormatter = formatter;
    }

    public void setProcessedTimeFormatter(CurrentTime.TimeFormatter formatter) {
        processedFormatter = formatter;
    }

    final class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Closes from the error state: reports canceled=true, runs afterExecute() cleanup,
            // then dismisses.
            if (v == retryCancelButton) {
                if (closedListener != null) {
                    closedListener.onClosed(true);
                }
                command.afterExecute();
                dismiss();
            } else if (v == cancelButton) {
                // Only asks the command to stop; the dialog closes later, when the command reports
                // CANCELED through onStatusChanged().
                command.cancel();
            } else if (v == retryButton) {
                // Retry reuses the same command, whose execute() runs again from FAILED; the
                // polling loop is restarted because it ended when the status left RUNNING.
                startTime = System.currentTimeMillis();
                command.execute();
                progressUpdater.pollProgress();
            }
        }
    }

    static public void show(Context context, FFmpegCommand command, OnClosedListener closeListener) {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        // On an unsupported device no dialog is created, so the command never runs and the close
        // listener is never called.
        if (!ffmpeg.isSupported()) {
            Toast.makeText(context, TSLocaleString.getNotSupportedDevices(), Toast.LENGTH_LONG).show();
            return;
        }

        FFmpegDialog dialog = new FFmpegDialog(context, command);
        dialog.setOnClosedListener(closeListener);
        dialog.show();
    }

    final class ProgressUpdater implements FFmpegCommand.OnProgressListener, FFmpegCommand.OnStatusChangedListener, Runnable {

        @Override
        public void run() {

            // Only FAILED shows the error group; every other status, including DONE and CANCELING,
            // keeps the progress view and refreshes it.
            int status = command.getStatus();
            if (status == FFmpegCommand.STATUS_FAILED) {
                errorGroup.setVisibility(View.VISIBLE);
                progressGroup.setVisibility(View.GONE);
            } else {
                errorGroup.setVisibility(View.GONE);
                progressGroup.setVisibility(View.VISIBLE);

                // The bar stays indeterminate until the command reports progress as enabled; a
                // rate of 42.5 shows as "42.50%" and sets the bar to 42.
                progressBar.setIndeterminate(!command.isProgressEnabled());
                progressBar.setProgress((int) command.getRate());

                rateText.setText(TSLocaleString.getVideoProgress() + " " + String.format("%.2f%%", command.getRate()));

                String currentTime = "";
                // Shows nothing while time is null, the formatted time alone when duration is
                // null, and time/duration when both are known.
                if (command.getTime() != null) {
                    currentTime = processedFormatter.format(command.getTime());
                    if (command.getDuration() != null) {
                        currentTime += "/" + processedFormatter.format(command.getDuration());
                    }
                }
                timeText.setText(currentTime);

                elapsedText.setText(TSLocaleString.getElapsedTime() + getContext().getString(R.string.ffmpeg_popup_elapsed_time, elapsedFormatter.format(System.currentTimeMillis() - startTime)));

                String commandName = command.getCommandName();
                if (commandName != null) {
                    sectionText.setVisibility(View.VISIBLE);
                    sectionText.setText(commandName);
                } else {
                    sectionText.setVisibility(View.GONE);
                }

                // Cancel is enabled only while RUNNING, so it cannot send a second quit request
                // during CANCELING.
                cancelButton.setEnabled(command.getStatus() == FFmpegCommand.STATUS_RUNNING);
            }
        }

        public void pollProgress() {
            // The status is checked before scheduling, so the loop ends at the first tick after
            // the status leaves RUNNING; the redraw for the new status comes from
            // onStatusChanged().
            if (command.getStatus() != FFmpegCommand.STATUS_RUNNING) {
                return;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ProgressUpdater.this.run();
                    pollProgress();
                }
            }, 1000);
        }

        public void finishAfter(long delay, final boolean canceled) {
            // Runs the close steps on the Handler after delay ms, in the same order as the
            // retry-cancel button: notify the listener, call afterExecute(), dismiss.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (closedListener != null) {
                        closedListener.onClosed(canceled);
                    }
                    command.afterExecute();
                    dismiss();
                }
            }, delay);
        }

        @Override
        public void onStatusChanged() {
            // Example: a MultiFFmpegCommand between steps reports RUNNING, so this posts a redraw;
            // only CANCELED and DONE close the dialog, while FAILED just redraws into the error
            // view.
            switch (command.getStatus()) {
                case FFmpegCommand.STATUS_CANCELED:
                    finishAfter(0, true);
                    break;
                case FFmpegCommand.STATUS_DONE:
                    finishAfter(DISMISS_DELAY, false);
                    break;
                default:
                    handler.post(this);
                    break;
            }
        }

        @Override
        public void onProgress() {
            // The redraw is posted rather than run inline, so views are touched only on the
            // Handler's thread.
            handler.post(this);
        }
    }
}
