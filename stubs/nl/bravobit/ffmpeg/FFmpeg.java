/*
 * Stand-in for bravobit FFmpeg's FFmpeg: hands commands on to the machine's ffmpeg program
 * (Debian's package, /usr/bin/ffmpeg) instead of a bundled binary.
 */
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.IOException;

public class FFmpeg {

    private static final String PROGRAM = "/usr/bin/ffmpeg";

    private static FFmpeg instance;

    private FFmpeg() {
    }

    /**
     * The context is accepted for the caller's sake; the program needs none.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * True when "ffmpeg -version" runs and exits with 0.
     */
    public boolean isSupported() {
        try {
            Process process = new ProcessBuilder(PROGRAM, "-version")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Starts "ffmpeg arguments..." on a worker thread; responseHandler hears of it on the main
     * looper.
     */
    public FFtask execute(String[] arguments, FFcommandExecuteResponseHandler responseHandler) {
        final FFtask task = new FFtask(PROGRAM, arguments, responseHandler);
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        }, "ffmpeg").start();
        return task;
    }
}
