// Stands in for com.yxcorp.gifshow.media.MediaDecoder, a native video frame decoder that is not
// available here: the constructor always throws.
package com.yxcorp.gifshow.media;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

public class MediaDecoder {
    public MediaDecoder(File file, int maxSize, int fps) throws IOException {
        throw new IOException("There is no MediaDecoder here");
    }

    public long getDuration() {
        return 0;
    }

    public boolean nextBitmap(Bitmap bitmap, boolean scale) {
        return false;
    }
}
