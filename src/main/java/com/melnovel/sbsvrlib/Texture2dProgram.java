/*
 * Compiles and links one GL program from a shared vertex shader and one of two fragment shaders.
 * It looks up the attribute and uniform locations once, then draws a quad with them. Every method
 * issues GL calls, so the context that created the program must be current on the calling thread.
 * createTextureObject makes the external texture that a SurfaceTexture fills and that draw samples
 * from.
 */
package com.melnovel.sbsvrlib;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

/**
 * One GL program: TEXTURE_SBS samples an external (video or camera) texture, TEXTURE_BAR draws
 * black. Position = (quad corner rotated by rot + shift) * scale; texture coordinate =
 * texMatrix * quad coordinate + uvShift.
 */
public class Texture2dProgram {
    private static final String TAG = "Texture2dProgram";

    public enum ProgramType {TEXTURE_SBS, TEXTURE_BAR}

    /**
     * Rotation comes before shift and scale. With uRot = pi/2 the corner (1,0) goes to (0,1), then
     * uShift moves it and uScale stretches the result.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "uniform vec2 uShift;\n" +
            "uniform vec2 uUvShift;\n" +
            "uniform vec2 uScale;\n" +
            "uniform float uRot;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    float c = cos(uRot);\n" +
            "    float s = sin(uRot);\n" +
            "    vec2 p = vec2(c * aPosition.x - s * aPosition.y, s * aPosition.x + c * aPosition.y);\n" +
            "    gl_Position = vec4((p + uShift) * uScale, 0.0, 1.0);\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy + uUvShift;\n" +
            "}\n";

    /**
     * The extension line and samplerExternalOES are needed to read GL_TEXTURE_EXTERNAL_OES
     * textures, which is the kind a SurfaceTexture fills.
     */
    private static final String FRAGMENT_SHADER_SBS =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Ignores any texture and outputs opaque black. vTextureCoord is declared only to match the
     * vertex shader's varying.
     */
    private static final String FRAGMENT_SHADER_BAR =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n" +
            "}\n";

    /**
     * Not final because release replaces it with -1.
     */
    private int programHandle;
    private final int aPositionLoc;
    private final int aTextureCoordLoc;
    private final int uTexMatrixLoc;
    private final int uShiftLoc;
    private final int uUvShiftLoc;
    private final int uScaleLoc;
    private final int uRotLoc;
    private int texWidth;
    private int texHeight;

    public Texture2dProgram(ProgramType programType) {
        programHandle = createProgram(VERTEX_SHADER,
                programType == ProgramType.TEXTURE_SBS ? FRAGMENT_SHADER_SBS : FRAGMENT_SHADER_BAR);
        // Locations are looked up once here, so draw does not query them on every frame.
        aPositionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition");
        aTextureCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        uTexMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
        uShiftLoc = GLES20.glGetUniformLocation(programHandle, "uShift");
        uUvShiftLoc = GLES20.glGetUniformLocation(programHandle, "uUvShift");
        uScaleLoc = GLES20.glGetUniformLocation(programHandle, "uScale");
        uRotLoc = GLES20.glGetUniformLocation(programHandle, "uRot");
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile is only logged. The handle is still returned and attached, so the
        // failure shows up again at link time.
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Also only logged: the handle is returned even when linking failed.
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    public void release() {
        // Deleting needs the creating context to be current. FullFrameRect calls this only when
        // told the EGL context still exists.
        GLES20.glDeleteProgram(programHandle);
        programHandle = -1;
    }

    /**
     * Makes an external texture object for a SurfaceTexture to stream into.
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        // Binding to GL_TEXTURE_EXTERNAL_OES gives the new name that texture type, and draw binds
        // it to the same target.
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        // Linear filtering and edge clamping. External textures take no mipmaps, so the min filter
        // must stay a non-mipmap mode.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * The incoming video size.
     */
    public void setTexSize(int width, int height) {
        texWidth = width;
        texHeight = height;
    }

    public void draw(FloatBuffer vertices, FloatBuffer texCoords, int textureId, float[] texMatrix,
                     float[] shift, float[] uvShift, float[] scale, double rot) {
        // Texture unit 0 is used. sTexture's uniform is never set, so it keeps its default of 0
        // and samples that unit.
        GLES20.glUseProgram(programHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(uTexMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glUniform2f(uShiftLoc, shift[0], shift[1]);
        GLES20.glUniform2f(uUvShiftLoc, uvShift[0], uvShift[1]);
        GLES20.glUniform2f(uScaleLoc, scale[0], scale[1]);
        GLES20.glUniform1f(uRotLoc, (float) rot);
        GLES20.glEnableVertexAttribArray(aPositionLoc);
        // A stride of 8 bytes is two floats per vertex, matching the x,y pairs in FullFrameRect's
        // buffers.
        GLES20.glVertexAttribPointer(aPositionLoc, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(aTextureCoordLoc);
        GLES20.glVertexAttribPointer(aTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        // Four vertices as a triangle strip make two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Attributes, texture and program are unbound afterwards, so the next draw, possibly with
        // another program, starts with none of them bound.
        GLES20.glDisableVertexAttribArray(aPositionLoc);
        GLES20.glDisableVertexAttribArray(aTextureCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }
}
