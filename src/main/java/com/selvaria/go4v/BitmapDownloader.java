/*
 * Draws a source texture, and optionally a disparity texture, through a quad shader into an
 * offscreen RGBA texture twice as wide as one image, then reads its left and right halves back
 * into two bitmaps. The constructor builds the framebuffer, the double-width color texture, the
 * read buffer, the two bitmaps and the renderer. Both the constructor and each download issue GL
 * calls, so they must run where a GL context is current. Every download refills the same two
 * bitmaps and buffer, so a returned pair is overwritten by the next call.
 */
package com.selvaria.go4v;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES32;
import android.util.Pair;
import android.util.Size;

import androidx.annotation.Nullable;

import com.selvaria.go4v.glutils.FrameBuffer;
import com.selvaria.go4v.glutils.RenderBuffer;
import com.selvaria.go4v.glutils.Texture;
import com.selvaria.mylibrary.R;

import java.nio.IntBuffer;

/**
 * This class manages renderer and bitmap resources required to download two textures side-by-side
 * to bitmaps.
 */
class BitmapDownloader {

    /**
     * Size of one half; the offscreen texture is mImageWidth * 2 wide, so 160x90 halves give a
     * 320x90 texture.
     */
    private final int mImageWidth;
    private final int mImageHeight;
    /**
     * Holds one half as one int per RGBA pixel, mImageWidth * mImageHeight ints, and is shared by
     * both reads in turn.
     */
    private final IntBuffer mIntBuffer;
    private final FrameBuffer mOffscreenFrameBuffer;
    private final Texture mOffscreenTexture;
    /**
     * Handed back to callers and refilled on every download rather than reallocated.
     */
    private final Bitmap mLeftDownloadBitmap;
    private final Bitmap mRightDownloadBitmap;
    private QuadRenderer mQuadRenderer;
    private RenderBuffer mDepthBuffer = null;
    private static final boolean useDepthBuffer = false;

    /**
     * Instantiates a new side-by-side bitmap downloader.
     * @param imageSize width and height of each downloaded bitmap
     * @param samplerType sampler type passed to the download shader; may be null
     */
    BitmapDownloader( Context context, Size imageSize, @Nullable SamplerType samplerType) {
        mImageWidth = imageSize.getWidth();
        mImageHeight = imageSize.getHeight();

        // Allocate the necessary OpenGL objects.
        mOffscreenFrameBuffer = new FrameBuffer();
        // The framebuffer must be bound before the texture can be attached to it below.
        glBindFramebuffer(GL_FRAMEBUFFER, mOffscreenFrameBuffer.getHandle());
        GlUtils.checkGlError();

        mOffscreenTexture = new Texture();
        glBindTexture(GL_TEXTURE_2D, mOffscreenTexture.getHandle());
        // Allocates storage for both halves side by side with no initial pixel data; contents are
        // undefined until the first render.
        glTexImage2D(GL_TEXTURE_2D,
                0,
                GL_RGBA,
                mImageWidth * 2,
                mImageHeight,
                0,
                GL_RGBA,
                GL_UNSIGNED_BYTE,
                null);
        glFramebufferTexture2D(GL_FRAMEBUFFER,
                GL_COLOR_ATTACHMENT0,
                GL_TEXTURE_2D,
                mOffscreenTexture.getHandle(),
                0);
        // The texture is still bound here, so these filter and clamp parameters apply to it.
        glTexParameteri( GL_TEXTURE_2D,
                GL_TEXTURE_MIN_FILTER,
                GL_LINEAR );
        glTexParameteri(GL_TEXTURE_2D,
                GL_TEXTURE_MAG_FILTER,
                GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D,
                GL_TEXTURE_WRAP_S,
                GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D,
                GL_TEXTURE_WRAP_T,
                GL_CLAMP_TO_EDGE);
        GlUtils.checkGlError();

        // Throws if the attachment did not leave the framebuffer complete, before any rendering
        // relies on it.
        GlUtils.checkFramebufferStatus();

        // Unbind the objects.
        glBindTexture(GL_TEXTURE_2D, 0);
        // Restores the default framebuffer so later drawing is not routed into this one.
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        GlUtils.checkGlError();

        // Cache int buffers to optimize performance.
        mIntBuffer = IntBuffer.allocate(mImageWidth * mImageHeight);
        // Create scratch bitmap for draw operations.
        mLeftDownloadBitmap = Bitmap.createBitmap( mImageWidth,
                mImageHeight,
                Bitmap.Config.ARGB_8888);
        mRightDownloadBitmap = Bitmap.createBitmap( mImageWidth,
                mImageHeight,
                Bitmap.Config.ARGB_8888);

        mQuadRenderer = new QuadRenderer(context,
                R.raw.vertex,
                R.raw.texture_download_fragment,
                samplerType);
    }

    /**
     * Passes -1 as the disparity texture id, which skips binding unit 4 and sets
     * uDisparityTexIsBound to 0.
     */
    Pair<Bitmap, Bitmap> downloadBitmapsFromTexture(int target, int textureId) {
        return downloadBitmapsFromTexture(target, textureId, -1, -1);
    }

    /**
     * Downloads textures from a pair of side-by-side RGBA GL textures and converts the downloaded
     * pixels to Bitmaps.
     * @return right and left bitmaps, in that order
     */
    Pair<Bitmap, Bitmap> downloadBitmapsFromTexture(int target, int textureId,
            int disTarget, int disTextureId) {
        glBindFramebuffer(GL_FRAMEBUFFER, mOffscreenFrameBuffer.getHandle());
        GlUtils.checkGlError();
        GlUtils.checkFramebufferStatus();

        // The viewport spans both halves, so the quad fills the whole double-width texture.
        glViewport( 0,
                0,
                mImageWidth * 2,
                mImageHeight);
        GlUtils.checkGlError();

        mQuadRenderer.prerender();

        // The camera texture goes to unit 3 and the disparity texture to unit 4, each sampler
        // uniform set to its unit number.
        final int cameraTextureHandle = GLES32.glGetUniformLocation(mQuadRenderer.getProgram(),
                "cameraTex");
        glActiveTexture(GL_TEXTURE3);
        glBindTexture(target, textureId);
        glUniform1i(cameraTextureHandle, 3);
        GlUtils.checkGlError();

        // -1 means no disparity texture; disTarget is then not used.
        if(disTextureId != -1) {
            final int disTextureHandle = GLES32.glGetUniformLocation(mQuadRenderer.getProgram(),
                    "disparityTex");
            glActiveTexture(GL_TEXTURE4);
            glBindTexture(disTarget, disTextureId);
            glUniform1i(disTextureHandle, 4);
            GlUtils.checkGlError();
        }

        final int disparityTextureIsBoundHandle = GLES32.glGetUniformLocation(mQuadRenderer.getProgram(),
                "uDisparityTexIsBound");
        // glGetUniformLocation gives -1 when the shader has no such uniform, so the flag is set
        // only for shaders that declare it.
        if (disparityTextureIsBoundHandle != -1) {
            GLES32.glUniform1i(disparityTextureIsBoundHandle, disTextureId != -1 ? 1 : 0);
        }

        mQuadRenderer.render();

        // This will flip pixels because OpenGL reads rows bottom-up.
        mIntBuffer.rewind();
        // Reads the left half, columns 0 to mImageWidth - 1.
        glReadPixels(0,
                0,
                mImageWidth,
                mImageHeight,
                GL_RGBA,
                GL_UNSIGNED_BYTE,
                mIntBuffer);
        GlUtils.checkGlError();
        // Rewinds so the bitmap copy starts at the buffer's first pixel.
        mIntBuffer.rewind();
        mLeftDownloadBitmap.copyPixelsFromBuffer(mIntBuffer);

        mIntBuffer.rewind();
        // Reads the right half starting at x = mImageWidth; for 160-wide halves that is columns
        // 160 to 319.
        glReadPixels(mImageWidth,
                0,
                mImageWidth,
                mImageHeight,
                GL_RGBA,
                GL_UNSIGNED_BYTE,
                mIntBuffer);
        GlUtils.checkGlError();
        mIntBuffer.rewind();
        mRightDownloadBitmap.copyPixelsFromBuffer(mIntBuffer);

        // Unbinds the offscreen framebuffer; the viewport stays at the double-width size for the
        // caller to reset.
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        return new Pair<>(mRightDownloadBitmap, mLeftDownloadBitmap);
    }

    /**
     * Frees the framebuffer and the double-width texture; it needs the GL context current, like
     * the other GL calls here.
     */
    void release() {
        mOffscreenFrameBuffer.release();
        mOffscreenTexture.release();
    }
}
