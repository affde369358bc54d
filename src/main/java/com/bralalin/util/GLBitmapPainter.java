package com.bralalin.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.android.grafika.gles.GlUtil;

import java.nio.FloatBuffer;

/**
 * Draws a bitmap as a GL texture into a rectangle of a view of a given size (view pixels, origin
 * at the top left), blended over what is already drawn. The GL objects are made in draw(), in the
 * context current there, so a painter can be set up before any context exists. The bitmap is kept,
 * never recycled: its owner may use it again.
 */
public class GLBitmapPainter {

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private static final int STRIDE = 4 * 4;  // x, y, s, t

    private final boolean mFullView;
    private int mViewWidth, mViewHeight;
    private Bitmap mBitmap;
    private Rect mRect;
    private boolean mBitmapChanged;
    private FloatBuffer mVertices;

    private boolean mProgramMade;
    private int mProgram, mTexture, maPositionLoc, maTextureCoordLoc;

    /** A painter whose bitmap covers the whole view. */
    public GLBitmapPainter() {
        this(true);
    }

    /**
     * @param fullView true: the bitmap covers the whole view, whatever rect it is given; false:
     *                 it fills the rect given with it
     */
    public GLBitmapPainter(boolean fullView) {
        mFullView = fullView;
    }

    public void updateViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        mVertices = null;
    }

    /** The bitmap (null draws nothing) and where it goes; uploaded at the next draw(). */
    public void setImageBitmap(Bitmap bitmap, Rect rect) {
        mBitmap = bitmap;
        mRect = rect;
        mBitmapChanged = true;
        mVertices = null;
    }

    /** Draws the bitmap; a GL context must be current. */
    public void draw() {
        if (mBitmap == null || mViewWidth <= 0 || mViewHeight <= 0 || (!mFullView && mRect == null)) {
            return;
        }
        if (!mProgramMade) {
            mProgramMade = true;
            mProgram = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            maPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
            maTextureCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        }
        if (mBitmapChanged) {
            if (mBitmap.isRecycled()) {
                return;
            }
            if (mTexture == 0) {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                mTexture = textures[0];
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
            }
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            mBitmapChanged = false;
        }
        if (mVertices == null) {
            mVertices = makeVertices();
        }

        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        // Bitmaps are uploaded with premultiplied alpha.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        mVertices.position(0);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, STRIDE, mVertices);
        mVertices.position(2);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, STRIDE, mVertices);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GlUtil.checkGlError("GLBitmapPainter.draw");
    }

    /** The target rect in clip space as a strip; the bitmap's top row is texture row 0. */
    private FloatBuffer makeVertices() {
        Rect r = mFullView ? new Rect(0, 0, mViewWidth, mViewHeight) : mRect;
        float left = 2f * r.left / mViewWidth - 1f, right = 2f * r.right / mViewWidth - 1f;
        float top = 1f - 2f * r.top / mViewHeight, bottom = 1f - 2f * r.bottom / mViewHeight;
        return GlUtil.createFloatBuffer(new float[]{
                left, bottom, 0f, 1f,
                right, bottom, 1f, 1f,
                left, top, 0f, 0f,
                right, top, 1f, 0f});
    }
}
