/*
 * Wraps one GL renderbuffer name: the constructor gets it from GL through a one-element array,
 * getHandle passes it to bind and attach calls, and release deletes it.
 */
package com.selvaria.go4v.glutils;

import static android.opengl.GLES20.*;

/**
 * A GL renderbuffer name, made when constructed. A GL context must be current.
 */
public class RenderBuffer {
    private final int mHandle;

    public RenderBuffer() {
        final int[] handles = new int[1];
        glGenRenderbuffers(1, handles, 0);
        mHandle = handles[0];
    }

    public int getHandle() {
        return mHandle;
    }

    public void release() {
        glDeleteRenderbuffers(1, new int[]{mHandle}, 0);
    }
}
