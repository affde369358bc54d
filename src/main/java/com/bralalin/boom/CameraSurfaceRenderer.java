package com.bralalin.boom;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera preview in the GLSurfaceView and, while a take is recorded, hands each frame to
 * the TextureMovieEncoder. All methods but getFilterType run on the GL thread.
 */
public class CameraSurfaceRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "camera";

    /** Takes ended so far: take i goes to TMP_DIR/i.mp4, beside its audio in audio<i>.mp4. */
    public static volatile int videoCount = 0;

    private final CameraCaptureActivity.CameraHandler mCameraHandler;
    private final TextureMovieEncoder mVideoEncoder;

    private FullFrameRect mFullScreen;
    private SurfaceTexture mSurfaceTexture;
    private int mTextureId = -1;
    private final float[] mSTMatrix = new float[16];
    private int mPreviewWidth, mPreviewHeight;

    private boolean mRecordingEnabled;  // what the activity asked for
    private boolean mRecording;         // a take of this renderer is running
    private boolean mContextChanged;    // the running take must share a new GL context
    private int mRecordFrames;          // frames of the running take, for the record icon

    private volatile Texture2dProgram.ProgramType mFilterType = CameraCaptureActivity.sProgramType;
    private boolean mFilterChanged;

    /**
     * @param outputFile not used: take i is written to MyApplication.TMP_DIR/i.mp4
     */
    public CameraSurfaceRenderer(CameraCaptureActivity.CameraHandler cameraHandler,
                                 TextureMovieEncoder movieEncoder, File outputFile) {
        mCameraHandler = cameraHandler;
        mVideoEncoder = movieEncoder;
        // The static encoder may still be recording a take of an earlier activity.
        mRecordingEnabled = mRecording = movieEncoder.isRecording();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
        // A running take drew from the previous context's texture.
        mContextChanged = mRecording;
        mFilterChanged = false;
        CameraCaptureActivity.sProgramType = mFilterType;
        mFullScreen = new FullFrameRect(new Texture2dProgram(mFilterType));
        mTextureId = mFullScreen.createTextureObject();
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                CameraCaptureActivity.CameraHandler.MSG_SET_SURFACE_TEXTURE, mSurfaceTexture));
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        if (mSurfaceTexture == null) {
            return;     // paused
        }
        mSurfaceTexture.updateTexImage();

        if (mFilterChanged) {
            mFilterChanged = false;
            if (mFullScreen.getProgram().getProgramType() != mFilterType) {
                mFullScreen.changeProgram(new Texture2dProgram(mFilterType));
            }
            CameraCaptureActivity.sProgramType = mFilterType;
        }

        if (mRecordingEnabled && !mRecording) {
            // The next take waits until the previous one's file is finished.
            if (!mVideoEncoder.isRecording()) {
                // Upright: the preview's height by its width.
                mVideoEncoder.startRecording(new File(MyApplication.TMP_DIR, videoCount + ".mp4"),
                        mPreviewHeight, mPreviewWidth, EGL14.eglGetCurrentContext());
                mRecording = true;
                mContextChanged = false;
                mRecordFrames = 0;
            }
        } else if (!mRecordingEnabled && mRecording) {
            // Counted before the encoder can finish, so whoever waits on isRecording() sees it.
            videoCount++;
            mVideoEncoder.stopRecording();
            mRecording = false;
        }
        if (mRecording && mContextChanged) {
            mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
            mContextChanged = false;
        }

        mSurfaceTexture.getTransformMatrix(mSTMatrix);
        if (mRecording) {
            mVideoEncoder.frameAvailable(mTextureId, mSTMatrix, mSurfaceTexture.getTimestamp());
        }
        mFullScreen.drawFrame(mTextureId, mSTMatrix);

        // Sent while not recording too, so the activity's clock skips the time between takes.
        mCameraHandler.sendEmptyMessage(CameraCaptureActivity.CameraHandler.MSG_UPDATE_TIME);
        if (mRecording) {
            // The icon steps 0, 1, 2 every 5 frames, as FullFrameRect draws it into the video.
            if (mRecordFrames % 5 == 0) {
                mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                        CameraCaptureActivity.CameraHandler.MSG_UPDATE_RECORD_ICON, mRecordFrames / 5 % 3));
            }
            mRecordFrames++;
        }
    }

    public void setCameraPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    /** Releases the GL objects before the GL context goes; a running take goes on. */
    public void notifyPausing() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFullScreen != null) {
            mFullScreen.release(true);
            mFullScreen = null;
        }
        if (mTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
            mTextureId = -1;
        }
    }

    /** Starts or ends a take at the next frame. */
    public void changeRecordingState(boolean isRecording) {
        mRecordingEnabled = isRecording;
    }

    /** The program asked for last; any thread. */
    public Texture2dProgram.ProgramType getFilterType() {
        return mFilterType;
    }

    /** FILTER_PULL_EFFECT selects the time-travel program, anything else the plain one. */
    public void changeFilterMode(int filter) {
        mFilterType = filter == CameraCaptureActivity.FILTER_PULL_EFFECT ?
                Texture2dProgram.ProgramType.TEXTURE_PULL_EFFECT : Texture2dProgram.ProgramType.TEXTURE_EXT;
        mFilterChanged = true;
    }
}
