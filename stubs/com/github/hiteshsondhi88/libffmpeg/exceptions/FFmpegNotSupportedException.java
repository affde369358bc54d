// Stands in for the libffmpeg wrapper's FFmpegNotSupportedException
// (com.github.hiteshsondhi88.libffmpeg.exceptions). The stand-in FFmpeg never throws it: a missing
// ffmpeg program is reported to onFailure instead.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
