// Stands in for the libffmpeg wrapper's FFmpegExecuteResponseHandler
// (com.github.hiteshsondhi88.libffmpeg): what FFmpeg.execute reports, on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler {
    void onStart();

    /** One line that ffmpeg printed (stdout and stderr merged). */
    void onProgress(String message);

    /** ffmpeg exited with 0; message is all it printed. */
    void onSuccess(String message);

    /** ffmpeg exited otherwise or could not start; message is all it printed. */
    void onFailure(String message);

    void onFinish();
}
