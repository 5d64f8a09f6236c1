/*
 * Wraps one GL texture name: the constructor gets it from GL through a one-element array,
 * getHandle passes it to bind calls, and release deletes it.
 */
package com.selvaria.go4v.glutils;

import static android.opengl.GLES20.*;

/**
 * A GL texture name, made when constructed. A GL context must be current.
 */
public class Texture {
    private final int mHandle;

    public Texture() {
        final int[] handles = new int[1];
        glGenTextures(1, handles, 0);
        mHandle = handles[0];
    }

    public int getHandle() {
        return mHandle;
    }

    public void release() {
        glDeleteTextures(1, new int[]{mHandle}, 0);
    }
}
