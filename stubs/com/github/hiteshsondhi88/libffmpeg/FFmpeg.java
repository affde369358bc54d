// Stands in for the libffmpeg wrapper's FFmpeg (com.github.hiteshsondhi88.libffmpeg): hands each
// command on to the ffmpeg program found on PATH (Debian's package ffmpeg) and reports back on the
// main thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FFmpeg {
    private static FFmpeg instance;

    /** Set by execute, cleared when ffmpeg has exited and its results are posted. */
    private final AtomicBoolean running = new AtomicBoolean();

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Checks off the main thread that `ffmpeg -version` runs: onStart, onSuccess or onFailure, onFinish. */
    public void loadBinary(final FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean found = runFFmpeg(new String[]{"-version"}, null, null, new StringBuilder()) == 0;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (found) {
                            handler.onSuccess();
                        } else {
                            handler.onFailure();
                        }
                        handler.onFinish();
                    }
                });
            }
        }, "ffmpeg-version").start();
    }

    /**
     * Runs ffmpeg with exactly these arguments off the main thread. onStart, a line of output per
     * onProgress, onSuccess (exit code 0) or onFailure with all the output, then onFinish.
     */
    public void execute(final String[] args, final FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (!running.compareAndSet(false, true)) {
            throw new FFmpegCommandAlreadyRunningException("ffmpeg is already running");
        }
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                final int exitCode = runFFmpeg(args, main, handler, output);
                running.set(false);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exitCode == 0) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }, "ffmpeg").start();
    }

    /**
     * Runs ffmpeg and waits for it. Each line it prints (stderr merged, '\r' also ends a line) is
     * added to output and, with a handler, posted to its onProgress. Returns the exit code, or -1
     * when ffmpeg can't be run.
     */
    private static int runFFmpeg(String[] args, Handler main, final FFmpegExecuteResponseHandler handler,
                                 StringBuilder output) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // No input: a question such as "Overwrite? [y/N]" reads end of input instead of hanging.
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (output.length() > 0) {
                        output.append('\n');
                    }
                    output.append(line);
                    if (handler != null) {
                        final String message = line;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(message);
                            }
                        });
                    }
                }
            }
            return process.waitFor();
        } catch (IOException e) {
            output.append(e.getMessage());
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
