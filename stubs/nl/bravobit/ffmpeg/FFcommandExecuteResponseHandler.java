/*
 * Stand-in for bravobit FFmpeg's FFcommandExecuteResponseHandler: what FFmpeg.execute reports, on
 * the main looper, in this order: onStart, onProgress for each line the program prints, onSuccess
 * or onFailure with all of its output, onFinish.
 */
package nl.bravobit.ffmpeg;

public interface FFcommandExecuteResponseHandler {

    void onStart();

    void onProgress(String message);

    void onSuccess(String message);

    void onFailure(String message);

    void onFinish();
}
