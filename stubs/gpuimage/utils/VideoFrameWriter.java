// Stands in for gpuimage.utils.VideoFrameWriter, a GPU frame writer that is not available here: the
// one instance keeps the callback it is given.
package gpuimage.utils;

public class VideoFrameWriter {
    private static final VideoFrameWriter INSTANCE = new VideoFrameWriter();

    private Callback callback;

    public static VideoFrameWriter getInstance() {
        return INSTANCE;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onComplete(int count);
    }
}
