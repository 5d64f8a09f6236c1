/*
 * Wraps one GL framebuffer name: the constructor gets it from GL through a one-element array,
 * getHandle passes it to bind calls, and release deletes it.
 */
package com.selvaria.go4v.glutils;

import static android.opengl.GLES20.*;

/**
 * A GL framebuffer object name, made when constructed. A GL context must be current.
 */
public class FrameBuffer {
    private final int mHandle;

    public FrameBuffer() {
        final int[] handles = new int[1];
        glGenFramebuffers(1, handles, 0);
        mHandle = handles[0];
    }

    public int getHandle() {
        return mHandle;
    }

    public void release() {
        glDeleteFramebuffers(1, new int[]{mHandle}, 0);
    }
}
