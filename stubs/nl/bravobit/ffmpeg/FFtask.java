/*
 * Stand-in for bravobit FFmpeg's FFtask: one run of the machine's ffmpeg program on its own
 * thread, reporting to its handler on the main looper.
 */
package nl.bravobit.ffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFtask {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> command = new ArrayList<>();
    private final FFcommandExecuteResponseHandler responseHandler;

    private Process process;
    private boolean quit = false;

    FFtask(String program, String[] arguments, FFcommandExecuteResponseHandler responseHandler) {
        command.add(program);
        command.addAll(Arrays.asList(arguments));
        this.responseHandler = responseHandler;
    }

    /**
     * Stops the run: the program is ended and the run reports onFailure.
     */
    public synchronized void sendQuitSignal() {
        quit = true;
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Runs the program with stdout and stderr merged. Its progress lines end in '\r' as well as
     * '\n', so either ends a line.
     */
    void run() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseHandler.onStart();
            }
        });

        StringBuilder output = new StringBuilder();
        boolean succeeded = false;
        try {
            synchronized (this) {
                if (quit) {
                    throw new IOException("quit before start");
                }
                process = new ProcessBuilder(command)
                        .redirectErrorStream(true)
                        .redirectInput(new File("/dev/null"))
                        .start();
            }
            try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = reader.read()) != -1) {
                    if (c != '\r' && c != '\n') {
                        line.append((char) c);
                    } else if (line.length() > 0) {
                        progress(line.toString());
                        output.append(line).append('\n');
                        line.setLength(0);
                    }
                }
                if (line.length() > 0) {
                    progress(line.toString());
                    output.append(line).append('\n');
                }
            }
            int exitCode = process.waitFor();
            synchronized (this) {
                succeeded = exitCode == 0 && !quit;
            }
        } catch (IOException | InterruptedException e) {
            output.append(e).append('\n');
        }

        final String message = output.toString();
        final boolean success = succeeded;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    responseHandler.onSuccess(message);
                } else {
                    responseHandler.onFailure(message);
                }
                responseHandler.onFinish();
            }
        });
    }

    private void progress(final String line) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseHandler.onProgress(line);
            }
        });
    }
}
