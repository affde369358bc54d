// Stands in for the libffmpeg wrapper's FFmpegLoadBinaryResponseHandler
// (com.github.hiteshsondhi88.libffmpeg): what FFmpeg.loadBinary reports, on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler {
    void onStart();

    void onSuccess();

    void onFailure();

    void onFinish();
}
