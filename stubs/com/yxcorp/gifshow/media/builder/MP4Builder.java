// Stands in for com.yxcorp.gifshow.media.builder.MP4Builder, a native MP4 writer that is not
// available here: the constructor always throws.
package com.yxcorp.gifshow.media.builder;

import java.io.File;
import java.io.IOException;

public class MP4Builder {
    public MP4Builder(File file, String comment, int width, int height, int fps) throws IOException {
        throw new IOException("There is no MP4Builder here");
    }

    public void addVideo(byte[] data, int length, int pixelFormat, int width, int height, int rotation,
                         boolean flip) {
    }

    public void addFile(File file, boolean video, boolean audio, boolean loop, long startMs, long endMs) {
    }

    public void finish() {
    }
}
