package com.android.grafika.gles;

import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.bralalin.boom.CameraCaptureActivity;
import com.bralalin.boom.MyApplication;
import com.bralalin.boom.R;
import com.bralalin.util.GLBitmapPainter;

/**
 * This class essentially represents a viewport-sized sprite that will be rendered with
 * a texture, usually from an external source like the camera or video decoder.
 */
public class FullFrameRect {
    /**
     * Built once per instance. It holds the 2x2 quad that drawFrame() textures across the whole
     * viewport.
     */
    private final Drawable2d mRectDrawable = new Drawable2d(Drawable2d.Prefab.FULL_RECTANGLE);
    private Texture2dProgram mProgram;

    /**
     * The noise painters are always built here. The other overlay painters are only built by
     * enablePainters(true).
     */
    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;

        initImageNoise();
    }

    /**
     * Passing true rebuilds every overlay painter from the current preview size and resets
     * frameCount. Passing false only stops paintersDraw() from running.
     */
    public void enablePainters(boolean b) {
        enablePainters = b;
        if (enablePainters) {
            initPainters();
        }
    }

    boolean enablePainters = false;

    int frameCount;

    GLBitmapPainter waterMarkPainter = new GLBitmapPainter(false);
    GLBitmapPainter timePainter = new GLBitmapPainter();
    GLBitmapPainter borderPainter = new GLBitmapPainter();
    GLBitmapPainter[] recordIconPainters;
    GLBitmapPainter[] imageNoisePainters;

    int currentRecordIconIndex = 0;

    void initImageNoise() {
        // Width and height come from the preview's height and width. The painter view therefore
        // uses the swapped preview dimensions.
        int width = CameraCaptureActivity.mCameraPreviewHeight;
        int height = CameraCaptureActivity.mCameraPreviewWidth;
        // There are five noise frames. Each covers a strip along the bottom edge of the view: 97
        // pixels tall for frames 0–3 and 95 for frame 4.
        imageNoisePainters = new GLBitmapPainter[5];
        imageNoisePainters[0] = new GLBitmapPainter(false);
        imageNoisePainters[0].updateViewSize(width, height);
        imageNoisePainters[0].setImageBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                R.drawable.image_noise0), new Rect(0, height - 97, width, height));
        imageNoisePainters[1] = new GLBitmapPainter(false);
        imageNoisePainters[1].updateViewSize(width, height);
        imageNoisePainters[1].setImageBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                R.drawable.image_noise1), new Rect(0, height - 97, width, height));
        imageNoisePainters[2] = new GLBitmapPainter(false);
        imageNoisePainters[2].updateViewSize(width, height);
        imageNoisePainters[2].setImageBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                R.drawable.image_noise2), new Rect(0, height - 97, width, height));
        imageNoisePainters[3] = new GLBitmapPainter(false);
        imageNoisePainters[3].updateViewSize(width, height);
        imageNoisePainters[3].setImageBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                R.drawable.image_noise3), new Rect(0, height - 97, width, height));
        imageNoisePainters[4] = new GLBitmapPainter(false);
        imageNoisePainters[4].updateViewSize(width, height);
        imageNoisePainters[4].setImageBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                R.drawable.image_noise4), new Rect(0, height - 95, width, height));
    }

    void initPainters() {
        frameCount = 0;
        int width = CameraCaptureActivity.mCameraPreviewHeight;
        int height = CameraCaptureActivity.mCameraPreviewWidth;
        // Overlay sizes double once height exceeds 1000. For example, height 1280 gives scale 2,
        // which makes the watermark 238x82.
        int scale = 1;
        if (height > 1000) {
            scale = 2;
        }

        waterMarkPainter.updateViewSize(width, height);
        // The watermark keeps a 30 px margin from the top and right edges. With width 720 and
        // scale 1, the rect is (571, 30, 690, 71).
        waterMarkPainter.setImageBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                        R.drawable.boom_watermark),
                new Rect(width - scale * 119 - 30, 30, width - 30, scale * 41 + 30));

        timePainter.updateViewSize(width, height);
        // Covers the full view with whatever bitmap CameraCaptureActivity.infoBitmap refers to
        // when this runs.
        timePainter.setImageBitmap(CameraCaptureActivity.infoBitmap, new Rect(0, 0, width, height));

        borderPainter.updateViewSize(width, height);
        borderPainter.setImageBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                        R.drawable.camera_border),
                new Rect(0, 0, width, height));

        recordIconPainters = new GLBitmapPainter[3];
        // The record icon is anchored at (31, 34) and is 44x16 scaled. With scale 2 the rect is
        // (31, 34, 119, 66).
        int left = 31;
        int top = 34;
        recordIconPainters[0] = new GLBitmapPainter(false);
        recordIconPainters[0].updateViewSize(width, height);
        recordIconPainters[0].setImageBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                        R.drawable.rec_anim0),
                new Rect(left, top, left + scale * 44, top + scale * 16));
        recordIconPainters[1] = new GLBitmapPainter(false);
        recordIconPainters[1].updateViewSize(width, height);
        recordIconPainters[1].setImageBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                        R.drawable.rec_anim1),
                new Rect(left, top, left + scale * 44, top + scale * 16));
        recordIconPainters[2] = new GLBitmapPainter(false);
        recordIconPainters[2].updateViewSize(width, height);
        recordIconPainters[2].setImageBitmap(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(),
                        R.drawable.rec_anim2),
                new Rect(left, top, left + scale * 44, top + scale * 16));
    }

    /**
     * Releases resources.
     * <p>
     * This must be called with the appropriate EGL context current (i.e. the one that was
     * current when the constructor was called).  If we're about to destroy the EGL context,
     * there's no value in having the caller make it current just to do this cleanup, so you
     * can pass a flag that will tell this function to skip any EGL-context-specific cleanup.
     */
    public void release(boolean doEglCleanup) {
        // The null check makes repeated calls harmless. The program reference is dropped whether
        // or not the GL cleanup runs.
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    /**
     * Returns the program currently in use.
     */
    public Texture2dProgram getProgram() {
        return mProgram;
    }

    /**
     * Changes the program.  The previous program will be released.
     * <p>
     * The appropriate EGL context must be current.
     */
    public void changeProgram(Texture2dProgram program) {
        // Must not be called after release(), because mProgram is null by then.
        mProgram.release();
        mProgram = program;
    }

    /**
     * Creates a texture object suitable for use with drawFrame().
     */
    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    /**
     * Draws a viewport-filling rect, texturing it with the specified texture object.
     */
    public void drawFrame(int textureId, float[] texMatrix) {
        // Counted before anything is drawn. Both the record-icon animation and the noise cycle are
        // timed from this value.
        frameCount++;

        // Use the identity matrix for MVP so our 2x2 FULL_RECTANGLE covers the viewport.
        mProgram.draw(GlUtil.IDENTITY_MATRIX, mRectDrawable.getVertexArray(), 0,
                mRectDrawable.getVertexCount(), mRectDrawable.getCoordsPerVertex(),
                mRectDrawable.getVertexStride(),
                texMatrix, mRectDrawable.getTexCoordArray(), textureId,
                mRectDrawable.getTexCoordStride());

        // Overlays are drawn after the camera frame so they land on top of it. Noise is drawn
        // last, over the overlays.
        if (enablePainters) paintersDraw();

        // Noise frames are only drawn when the pull-effect program is in use.
        if (mProgram.getProgramType() == Texture2dProgram.ProgramType.TEXTURE_PULL_EFFECT) {
            // Each noise frame is held for two frames, over a 12-frame cycle. Slot 5 draws
            // nothing, so frameCount 10 and 11 show no noise.
            if (frameCount / 2 % 6 < 5) {
                imageNoisePainters[frameCount / 2 % 6].draw();
            }
        }
    }

    void paintersDraw() {
        waterMarkPainter.draw();
        timePainter.draw();
        borderPainter.draw();

        // The icon index changes only on multiples of 5 and is kept in between. This cycles 3
        // images every 15 frames: frame 5 selects icon 1, frame 10 icon 2, and frame 15 icon 0.
        if (frameCount % 5 == 0) {
            currentRecordIconIndex = frameCount / 5 % 3;
        }
        recordIconPainters[currentRecordIconIndex].draw();
    }
}
