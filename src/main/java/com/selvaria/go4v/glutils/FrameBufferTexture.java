/*
 * Builds an offscreen render target in one pass. It makes a framebuffer and attaches a
 * width×height RGBA texture as color attachment 0 and, optionally, a 16-bit depth renderbuffer of
 * the same size. It then checks for GL errors and framebuffer completeness and unbinds. Callers
 * draw into it after useFrameBuffer(target), read the result through getColorTexture, and go back
 * to the default framebuffer with useFrameBuffer(null); freeBuffers deletes all the GL objects it
 * made.
 */
package com.selvaria.go4v.glutils;

import static android.opengl.GLES20.*;

import androidx.annotation.Nullable;

import com.selvaria.go4v.GlUtils;

/**
 * An offscreen framebuffer with a width×height RGBA color texture and, when asked for, a depth
 * renderbuffer. A GL context must be current.
 */
public class FrameBufferTexture {
    private final FrameBuffer mFrameBuffer;
    private final Texture mColorTexture;
    @Nullable
    private final RenderBuffer mDepthBuffer;

    public FrameBufferTexture(final int width, final int height, final boolean depth) {
        mFrameBuffer = new FrameBuffer();
        // The framebuffer must stay bound through the attach calls below, since
        // glFramebufferTexture2D and glFramebufferRenderbuffer act on whichever framebuffer is
        // bound.
        glBindFramebuffer(GL_FRAMEBUFFER, mFrameBuffer.getHandle());

        mColorTexture = new Texture();
        glBindTexture(GL_TEXTURE_2D, mColorTexture.getHandle());
        // A null pixel pointer allocates width×height storage without uploading any data, so the
        // contents are undefined until something is drawn into them.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // Clamping to the edge with no mipmaps lets a non-power-of-two size, such as 1920×1080, be
        // sampled under GLES 2.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D,
                mColorTexture.getHandle(), 0);

        if (depth) {
            mDepthBuffer = new RenderBuffer();
            glBindRenderbuffer(GL_RENDERBUFFER, mDepthBuffer.getHandle());
            glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, width, height);
            glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER,
                    mDepthBuffer.getHandle());
        } else {
            mDepthBuffer = null;
        }
        GlUtils.checkGlError();
        GlUtils.checkFramebufferStatus();

        // Leaves texture 0 and framebuffer 0 bound, whatever was bound before, so a caller that
        // had its own binding must rebind it.
        glBindTexture(GL_TEXTURE_2D, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    public int getColorTexture() {
        return mColorTexture.getHandle();
    }

    /**
     * Binds the framebuffer of the given target, or the default framebuffer when it is null.
     */
    public static void useFrameBuffer(@Nullable final FrameBufferTexture target) {
        glBindFramebuffer(GL_FRAMEBUFFER, target != null ? target.mFrameBuffer.getHandle() : 0);
    }

    public void freeBuffers() {
        mFrameBuffer.release();
        mColorTexture.release();
        if (mDepthBuffer != null) {
            mDepthBuffer.release();
        }
    }
}
