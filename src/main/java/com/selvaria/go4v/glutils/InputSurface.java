/*
 * Sets up EGL so GL can draw into an Android Surface. The constructor initializes the default
 * display, picks one RGBA8888 config that can render ES 3, and creates an unshared ES 3 context
 * and a window surface from it, throwing IllegalStateException when any step fails. The drawing
 * thread calls makeCurrent before any GL call and swapBuffers to post each finished frame to the
 * Surface; makeUnCurrent detaches the thread again. getWidth and getHeight ask EGL for the
 * surface's size at the time of the call.
 */
package com.selvaria.go4v.glutils;

import static android.opengl.EGL14.*;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL display, an OpenGL ES 3 context and a window surface on the given Surface, made on the
 * caller's thread. The thread that draws makes the context current with makeCurrent.
 */
public class InputSurface {
    /**
     * Passed as EGL_RENDERABLE_TYPE, so that only configs able to host an ES 3 context are
     * matched.
     */
    private static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;
    private final EGLDisplay mEGLDisplay;
    private final EGLContext mEGLContext;
    private final EGLSurface mEGLSurface;

    public InputSurface(final Surface surface) {
        mEGLDisplay = eglGetDisplay(EGL_DEFAULT_DISPLAY);
        // The version numbers written into the two arrays are thrown away; only the success result
        // is checked.
        if (mEGLDisplay == EGL_NO_DISPLAY || !eglInitialize(mEGLDisplay, new int[2], 0, new int[2], 1)) {
            throw new IllegalStateException("unable to initialize EGL14");
        }
        final int[] configAttributes = {
                EGL_RED_SIZE, 8,
                EGL_GREEN_SIZE, 8,
                EGL_BLUE_SIZE, 8,
                EGL_ALPHA_SIZE, 8,
                EGL_RENDERABLE_TYPE, EGL_OPENGL_ES3_BIT_KHR,
                EGL_NONE
        };
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] numConfigs = new int[1];
        // Asks for at most one matching config; a true result with zero matches still counts as a
        // failure.
        if (!eglChooseConfig(mEGLDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] < 1) {
            throw new IllegalStateException("unable to find an RGBA8888 ES3 EGL config");
        }
        // EGL_NO_CONTEXT as the share context means textures and programs are shared with no other
        // context.
        mEGLContext = eglCreateContext(mEGLDisplay, configs[0], EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 3, EGL_NONE}, 0);
        // eglGetError reports the last error on this thread, so each check must come right after
        // its call, before any other EGL call.
        checkEglError("eglCreateContext");
        mEGLSurface = eglCreateWindowSurface(mEGLDisplay, configs[0], surface,
                new int[]{EGL_NONE}, 0);
        checkEglError("eglCreateWindowSurface");
    }

    public void makeCurrent() {
        eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
        checkEglError("eglMakeCurrent");
    }

    public void makeUnCurrent() {
        eglMakeCurrent(mEGLDisplay, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT);
        checkEglError("eglMakeCurrent");
    }

    public void swapBuffers() {
        eglSwapBuffers(mEGLDisplay, mEGLSurface);
        checkEglError("eglSwapBuffers");
    }

    /** Destroys the window surface and the context; neither may be current on any thread. */
    public void release() {
        eglDestroySurface(mEGLDisplay, mEGLSurface);
        eglDestroyContext(mEGLDisplay, mEGLContext);
        // eglReleaseThread drops this thread's EGL state, including any context still current on
        // it, before the display is terminated.
        eglReleaseThread();
        eglTerminate(mEGLDisplay);
    }

    public int getWidth() {
        return querySurface(EGL_WIDTH);
    }

    public int getHeight() {
        return querySurface(EGL_HEIGHT);
    }

    private int querySurface(final int what) {
        final int[] value = new int[1];
        // The call's result is not checked: if the query fails, value stays 0 and 0 is returned.
        eglQuerySurface(mEGLDisplay, mEGLSurface, what, value, 0);
        return value[0];
    }

    private static void checkEglError(final String operation) {
        final int error = eglGetError();
        if (error != EGL_SUCCESS) {
            throw new IllegalStateException(String.format("%s: EGL ERROR 0x%x", operation, error));
        }
    }
}
