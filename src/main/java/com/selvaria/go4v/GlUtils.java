package com.selvaria.go4v;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import com.selvaria.go4v.glutils.Texture;

/**
 * Static GL helpers: two checks that turn GL error state into exceptions, and an upload that
 * copies a bitmap into a texture, creating the texture when none is given.
 */
public class GlUtils {
    private GlUtils() {}

    public static void checkGlError() {
        // glGetError returns and clears one error flag per call, so only the first pending error
        // is reported.
        final int error = glGetError();
        if (error != GL_NO_ERROR) {
            throw new IllegalStateException(String.format("GL ERROR 0x%x", error));
        }
    }

    public static void checkFramebufferStatus() {
        int status = glCheckFramebufferStatus( GL_FRAMEBUFFER );
        if ( status != GL_FRAMEBUFFER_COMPLETE ) {
            throw new RuntimeException(String.format("failed to make complete framebuffer object 0x%x",
                    status ));
        }
    }

    static Texture uploadTexture( Bitmap bitmap, Texture texture ) {
        if (texture == null) {
            texture = new Texture();
        }

        // The texture is left bound to GL_TEXTURE_2D after the upload.
        glBindTexture( GL_TEXTURE_2D, texture.getHandle() );

        // GLUtils.texImage2D takes width, height and format from the bitmap, so the texture
        // matches the bitmap's size on each upload.
        GLUtils.texImage2D( GL_TEXTURE_2D, 0, bitmap, 0 );

        glTexParameteri( GL_TEXTURE_2D,
                GL_TEXTURE_MIN_FILTER,
                GL_LINEAR );
        glTexParameteri(GL_TEXTURE_2D,
                GL_TEXTURE_MAG_FILTER,
                GL_LINEAR);

        return texture;
    }
}
