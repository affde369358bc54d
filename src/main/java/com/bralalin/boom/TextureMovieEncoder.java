package com.bralalin.boom;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLObjectHandle;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records takes, each on a thread of its own: every frame of the camera texture is drawn upright
 * with the overlays (FullFrameRect painters) into a MediaCodec input surface, through an EGL context
 * shared with the preview's, and the H.264 output is written to an MP4 file by a MediaMuxer.
 * <p>
 * startRecording, updateSharedContext, frameAvailable and stopRecording are called on the GL
 * thread, isRecording on any thread. Failures are logged; a take always ends.
 */
public class TextureMovieEncoder implements Handler.Callback {
    private static final String TAG = "encoder";
    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final int IFRAME_INTERVAL = 1;
    // EGLExt.EGL_RECORDABLE_ANDROID (named from API 26).
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    // A draining codec that gives no output for this long is given up.
    private static final long DRAIN_GIVE_UP_MS = 1000;

    private static final int MSG_START = 0, MSG_SHARED_CONTEXT = 1, MSG_FRAME = 2, MSG_STOP = 3;

    private volatile boolean mRecording;
    private Handler mHandler;   // the running take's; GL thread only

    // The take; set before its thread starts, then used on that thread only.
    private File mOutputFile;
    private int mWidth, mHeight;
    private Texture2dProgram.ProgramType mProgramType;
    private MediaCodec mCodec;
    private Surface mInputSurface;
    private MediaMuxer mMuxer;
    private int mTrack;
    private boolean mMuxerStarted;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;
    private FullFrameRect mFullScreen;

    private static class Frame {
        final float[] texMatrix;
        final long timestampNs;

        Frame(float[] texMatrix, long timestampNs) {
            this.texMatrix = texMatrix;
            this.timestampNs = timestampNs;
        }
    }

    /**
     * Starts a take of width x height (the upright frame: preview height by width) into the file,
     * drawn with the program type in CameraCaptureActivity.sProgramType. isRecording() is true
     * from here until the file is finished.
     */
    public void startRecording(File outputFile, int width, int height, EGLContext sharedContext) {
        mRecording = true;
        mOutputFile = outputFile;
        mWidth = width;
        mHeight = height;
        mProgramType = CameraCaptureActivity.sProgramType;
        HandlerThread thread = new HandlerThread("TextureMovieEncoder");
        thread.start();
        mHandler = new Handler(thread.getLooper(), this);
        mHandler.obtainMessage(MSG_START, sharedContext).sendToTarget();
    }

    /** The preview has a new EGL context (after a pause): the take's context must share it. */
    public void updateSharedContext(EGLContext sharedContext) {
        if (mHandler != null) {
            mHandler.obtainMessage(MSG_SHARED_CONTEXT, sharedContext).sendToTarget();
        }
    }

    /** A new camera frame is in the texture: the take draws it with this transform and time. */
    public void frameAvailable(int textureId, float[] texMatrix, long timestampNs) {
        if (mHandler != null) {
            // Some camera frames carry no timestamp.
            long timestamp = timestampNs != 0 ? timestampNs : System.nanoTime();
            mHandler.obtainMessage(MSG_FRAME, textureId, 0, new Frame(texMatrix.clone(), timestamp)).sendToTarget();
        }
    }

    /** Ends the take; isRecording() turns false once its file is finished. */
    public void stopRecording() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_STOP);
            mHandler = null;
        }
    }

    public boolean isRecording() {
        return mRecording;
    }

    @Override  // runs on the take's thread
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_START:
                    prepareEncoder();
                    setUpEgl((EGLContext) msg.obj);
                    break;
                case MSG_SHARED_CONTEXT:
                    releaseEgl();
                    setUpEgl((EGLContext) msg.obj);
                    break;
                case MSG_FRAME:
                    drawFrame(msg.arg1, (Frame) msg.obj);
                    break;
                case MSG_STOP:
                    drain(true);
                    break;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "message " + msg.what + " failed", e);
        }
        if (msg.what == MSG_STOP) {
            // Whatever failed before, the take ends here.
            try {
                try {
                    releaseEgl();
                } finally {
                    releaseEncoder();
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "release failed", e);
            } finally {
                mRecording = false;
                Looper.myLooper().quit();
            }
        }
        return true;
    }

    private void prepareEncoder() {
        mTrack = -1;
        mMuxerStarted = false;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, CameraCaptureActivity.BIT_RATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
            mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mInputSurface = mCodec.createInputSurface();
            mCodec.start();
            mMuxer = new MediaMuxer(mOutputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot encode to " + mOutputFile, e);
            releaseEncoder();
        }
    }

    /** Makes a context sharing the preview's, current on the codec's input surface. */
    private void setUpEgl(EGLContext sharedContext) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (isNone(mDisplay, EGL14.EGL_NO_DISPLAY) || !EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            Log.e(TAG, "no EGL display");
            mDisplay = EGL14.EGL_NO_DISPLAY;
        } else {
            int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0) || configs[0] == null) {
                Log.e(TAG, "no recordable EGL config");
            } else {
                mContext = EGL14.eglCreateContext(mDisplay, configs[0],
                        sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                if (mInputSurface != null) {
                    mSurface = EGL14.eglCreateWindowSurface(mDisplay, configs[0], mInputSurface,
                            new int[]{EGL14.EGL_NONE}, 0);
                }
                if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
                    Log.e(TAG, "eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
                }
            }
        }
        GLES20.glViewport(0, 0, mWidth, mHeight);
        mFullScreen = new FullFrameRect(new Texture2dProgram(mProgramType));
        mFullScreen.enablePainters(true);
    }

    private void drawFrame(int textureId, Frame frame) {
        if (mFullScreen == null) {
            return;
        }
        drain(false);
        mFullScreen.drawFrame(textureId, frame.texMatrix);
        if (!isNone(mSurface, EGL14.EGL_NO_SURFACE)) {
            EGLExt.eglPresentationTimeANDROID(mDisplay, mSurface, frame.timestampNs);
            EGL14.eglSwapBuffers(mDisplay, mSurface);
        }
    }

    /**
     * Writes the codec's pending output to the muxer. At the end of the stream it waits for the
     * codec's last buffer, giving up after DRAIN_GIVE_UP_MS without output.
     */
    private void drain(boolean endOfStream) {
        if (mCodec == null) {
            return;
        }
        if (endOfStream) {
            mCodec.signalEndOfInputStream();
        }
        long giveUp = System.currentTimeMillis() + DRAIN_GIVE_UP_MS;
        while (System.currentTimeMillis() < giveUp) {
            int index = mCodec.dequeueOutputBuffer(mInfo, 10000);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!mMuxerStarted) {
                    mTrack = mMuxer.addTrack(mCodec.getOutputFormat());
                    mMuxer.start();
                    mMuxerStarted = true;
                }
            } else if (index >= 0) {
                // getOutputBuffers, not getOutputBuffer(int): the app runs from API 18.
                ByteBuffer data = mCodec.getOutputBuffers()[index];
                boolean config = (mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && mInfo.size > 0 && mMuxerStarted) {
                    data.position(mInfo.offset);
                    data.limit(mInfo.offset + mInfo.size);
                    mMuxer.writeSampleData(mTrack, data, mInfo);
                }
                mCodec.releaseOutputBuffer(index, false);
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
                giveUp = System.currentTimeMillis() + DRAIN_GIVE_UP_MS;
            }
        }
    }

    private void releaseEgl() {
        if (mFullScreen != null) {
            mFullScreen.release(true);
            mFullScreen = null;
        }
        if (!isNone(mDisplay, EGL14.EGL_NO_DISPLAY)) {
            EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (!isNone(mSurface, EGL14.EGL_NO_SURFACE)) {
                EGL14.eglDestroySurface(mDisplay, mSurface);
            }
            if (!isNone(mContext, EGL14.EGL_NO_CONTEXT)) {
                EGL14.eglDestroyContext(mDisplay, mContext);
            }
            EGL14.eglReleaseThread();
        }
        mDisplay = EGL14.EGL_NO_DISPLAY;
        mContext = EGL14.EGL_NO_CONTEXT;
        mSurface = EGL14.EGL_NO_SURFACE;
    }

    /** Whether the handle is none; a fake EGL (Robolectric) leaves the EGL_NO_* constants null. */
    private static boolean isNone(EGLObjectHandle handle, EGLObjectHandle none) {
        return handle == null || handle.equals(none);
    }

    private void releaseEncoder() {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "codec stop: " + e);
            }
            mCodec.release();
            mCodec = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mMuxer != null) {
            try {
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "muxer stop: " + e);
            }
            mMuxer.release();
            mMuxer = null;
        }
    }
}
