package com.android.grafika.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GL program that draws the camera's external texture, either as it is (TEXTURE_EXT) or with
 * the time-travel look of a worn video tape (TEXTURE_PULL_EFFECT).
 */
public class Texture2dProgram {

    public enum ProgramType {
        TEXTURE_EXT, TEXTURE_PULL_EFFECT
    }

    // vScreen is the untransformed quad coordinate (0..1, y up); vTexX is the screen's x axis in
    // texture space, so the effect can shift the picture along screen lines whatever the camera's
    // rotation.
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vScreen;\n" +
            "varying vec2 vTexX;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "    vScreen = aTextureCoord.xy;\n" +
            "    vTexX = (uTexMatrix * vec4(1.0, 0.0, 0.0, 0.0)).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    // Time travel: lines wobble sideways and a band that rolls up the frame is pulled further, as
    // on a tape with a tracking fault; colour fringes, faded warm colours, raised blacks, scan
    // lines and dark corners.
    private static final String FRAGMENT_SHADER_PULL =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "varying vec2 vScreen;\n" +
            "varying vec2 vTexX;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform float uTime;\n" +
            "void main() {\n" +
            "    float band = 1.0 - smoothstep(0.0, 0.05, abs(vScreen.y - fract(uTime * 0.2)));\n" +
            "    float pull = 0.002 * sin(vScreen.y * 90.0 + uTime * 8.0)\n" +
            "            + 0.03 * band * sin(uTime * 20.0);\n" +
            "    vec2 uv = vTextureCoord + pull * vTexX;\n" +
            "    vec2 fringe = 0.004 * vTexX;\n" +
            "    vec3 c = vec3(texture2D(sTexture, uv + fringe).r, texture2D(sTexture, uv).g,\n" +
            "            texture2D(sTexture, uv - fringe).b);\n" +
            "    float grey = dot(c, vec3(0.299, 0.587, 0.114));\n" +
            "    c = mix(c, grey * vec3(1.08, 0.96, 0.78), 0.55) * 0.85 + 0.06;\n" +
            "    c *= 1.0 - 0.08 * step(mod(gl_FragCoord.y, 3.0), 1.0);\n" +
            "    vec2 d = vScreen - 0.5;\n" +
            "    c *= 1.0 - 0.9 * dot(d, d);\n" +
            "    gl_FragColor = vec4(c, 1.0);\n" +
            "}\n";

    private final ProgramType mProgramType;
    private int mProgramHandle;
    private final int muMVPMatrixLoc, muTexMatrixLoc, muTimeLoc, maPositionLoc, maTextureCoordLoc;
    private int mFrame;

    /** Builds the program of the type; the EGL context it is to be used in must be current. */
    public Texture2dProgram(ProgramType programType) {
        mProgramType = programType;
        mProgramHandle = GlUtil.createProgram(VERTEX_SHADER,
                programType == ProgramType.TEXTURE_PULL_EFFECT ? FRAGMENT_SHADER_PULL : FRAGMENT_SHADER_EXT);
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        muTimeLoc = programType == ProgramType.TEXTURE_PULL_EFFECT ?
                GLES20.glGetUniformLocation(mProgramHandle, "uTime") : -1;
    }

    /** Frees the program; its EGL context must be current. */
    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = 0;
    }

    public ProgramType getProgramType() {
        return mProgramType;
    }

    /** A new external texture (the kind a SurfaceTexture fills), linearly filtered. */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("createTextureObject");
        return textures[0];
    }

    /**
     * Draws the vertices as a triangle strip textured with the external texture.
     *
     * @param vertexStride bytes between vertices
     * @param texStride    bytes between texture coordinates (two floats each)
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount,
                     int coordsPerVertex, int vertexStride, float[] texMatrix, FloatBuffer texBuffer,
                     int textureId, int texStride) {
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        if (muTimeLoc >= 0) {
            // Seconds at 30 fps, wrapping every 10 s to keep mediump precision.
            GLES20.glUniform1f(muTimeLoc, (mFrame++ % 300) / 30f);
        }
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        GLES20.glVertexAttribPointer(maPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
        GlUtil.checkGlError("draw");
    }
}
