package com.android.grafika.gles;

import java.nio.FloatBuffer;

/**
 * A shape to draw as a triangle strip: its vertices and the texture coordinates of each.
 */
public class Drawable2d {
    private static final int SIZEOF_FLOAT = 4;
    private static final int COORDS_PER_VERTEX = 2;

    /** Covers the whole viewport; texture (0,0) at the bottom left, (1,1) at the top right. */
    private static final float[] FULL_RECTANGLE_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] FULL_RECTANGLE_TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public enum Prefab {
        FULL_RECTANGLE
    }

    private final FloatBuffer mVertexArray;
    private final FloatBuffer mTexCoordArray;

    public Drawable2d(Prefab shape) {
        // FULL_RECTANGLE is the only shape.
        mVertexArray = GlUtil.createFloatBuffer(FULL_RECTANGLE_COORDS);
        mTexCoordArray = GlUtil.createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);
    }

    public FloatBuffer getVertexArray() {
        return mVertexArray;
    }

    public FloatBuffer getTexCoordArray() {
        return mTexCoordArray;
    }

    public int getVertexCount() {
        return FULL_RECTANGLE_COORDS.length / COORDS_PER_VERTEX;
    }

    public int getCoordsPerVertex() {
        return COORDS_PER_VERTEX;
    }

    /** Bytes from one vertex to the next. */
    public int getVertexStride() {
        return COORDS_PER_VERTEX * SIZEOF_FLOAT;
    }

    /** Bytes from one vertex's texture coordinates to the next (two floats each). */
    public int getTexCoordStride() {
        return 2 * SIZEOF_FLOAT;
    }
}
