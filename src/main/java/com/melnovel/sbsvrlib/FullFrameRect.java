/*
 * Holds a quad covering the whole viewport, as a four-vertex triangle strip with matching texture
 * coordinates, and draws it with a Texture2dProgram. The vertex buffers are static and shared by
 * every instance. Each instance owns its program until release.
 */
package com.melnovel.sbsvrlib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The full-screen quad, drawn with one Texture2dProgram.
 */
public class FullFrameRect {
    /**
     * Corners in strip order (bottom-left, bottom-right, top-left, top-right), in clip space from
     * -1 to 1.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * The same corners in texture space from 0 to 1, so texture (0,0) lands at clip (-1,-1).
     */
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final FloatBuffer VERTEX_BUF = asBuffer(VERTICES);
    private static final FloatBuffer TEX_BUF = asBuffer(TEX_COORDS);

    private Texture2dProgram program;

    public FullFrameRect(Texture2dProgram program) {
        this.program = program;
    }

    private static FloatBuffer asBuffer(float[] values) {
        // GL reads vertex data from native memory, so the buffer is direct, in native byte order,
        // at 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // position(0) rewinds after put so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Releases the program; with doEglCleanup false the EGL context is assumed gone already.
     */
    public void release(boolean doEglCleanup) {
        if (program != null) {
            // The reference is cleared either way, so getProgram returns null afterwards.
            if (doEglCleanup) {
                program.release();
            }
            program = null;
        }
    }

    public Texture2dProgram getProgram() {
        return program;
    }

    public int createTextureObject() {
        return program.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix, float[] shift, float[] uvShift, float[] scale, double rot) {
        program.draw(VERTEX_BUF, TEX_BUF, textureId, texMatrix, shift, uvShift, scale, rot);
    }
}
