// Stands in for the libffmpeg wrapper's FFmpegCommandAlreadyRunningException
// (com.github.hiteshsondhi88.libffmpeg.exceptions): thrown by FFmpeg.execute while a run is under way.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
