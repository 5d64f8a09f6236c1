/*
 * Records GL traffic for tests while Robolectric's own shadows still answer the calls. Shader and
 * program calls fill maps from which source rebuilds the text glShaderSource received for a
 * program's shader of a given stage. Uniform calls map locations back to names, so uniform returns
 * the last value set under a name. Each glDrawArrays logs its thread and the program last set by
 * glUseProgram, and texture names stay in a live set until a thread deletes them while EglRecorder
 * has marked a context current on it. All state is static and guarded by the class lock.
 */
package com.selvaria.go4v;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Robolectric's GLES20 shadow, keeping its answers, that records what the shaders, programs,
 * uniforms and draws receive, and which textures are left undeleted by a thread with a current
 * EGL context. Registered for all tests in robolectric.properties, with EglRecorder.
 */
@Implements(GLES20.class)
public class GlRecorder extends ShadowGLES20 {
    /** A glDrawArrays call: the thread that made it and the program in use. */
    static final class Draw {
        /**
         * The thread's name, so a test can tell the render thread's draws from any others.
         */
        final String thread;
        final int program;

        Draw(final String thread, final int program) {
            this.thread = thread;
            this.program = program;
        }
    }

    private static final Map<Integer, Integer> sShaderTypes = new HashMap<>();
    private static final Map<Integer, String> sShaderSources = new HashMap<>();
    private static final Map<Integer, List<Integer>> sProgramShaders = new HashMap<>();
    private static final List<String> sUniformNames = new ArrayList<>();
    private static final Map<String, Float> sUniformValues = new HashMap<>();
    private static final List<Draw> sDraws = new ArrayList<>();
    private static final Set<Integer> sLiveTextures = new HashSet<>();
    /**
     * Per thread, set by EglRecorder.eglMakeCurrent; it starts false, so a thread that never made
     * a context current deletes nothing.
     */
    private static final ThreadLocal<Boolean> sContextCurrent = ThreadLocal.withInitial(() -> false);
    /**
     * Set by glUseProgram and stamped on each later draw; it is 0 until some program is used.
     */
    private static int sProgramInUse;

    @Resetter
    public static synchronized void reset() {
        sShaderTypes.clear();
        sShaderSources.clear();
        sProgramShaders.clear();
        sUniformValues.clear();
        sDraws.clear();
        sLiveTextures.clear();
    }

    /** The source of the program's shader of the given type, as glShaderSource received it. */
    static synchronized String source(final int program, final int type) {
        // Returns the source of the first attached shader whose recorded stage matches, or null if
        // the program attached none of that stage.
        for (final int shader : sProgramShaders.getOrDefault(program, List.of())) {
            if (sShaderTypes.get(shader) == type) {
                return sShaderSources.get(shader);
            }
        }
        return null;
    }

    static synchronized Float uniform(final String name) {
        return sUniformValues.get(name);
    }

    static synchronized List<Draw> draws() {
        // Copies are returned so callers can iterate over them while the render thread keeps
        // recording.
        return new ArrayList<>(sDraws);
    }

    static synchronized Set<Integer> liveTextures() {
        return new HashSet<>(sLiveTextures);
    }

    @Implementation
    protected static synchronized void glGenTextures(final int n, final int[] textures, final int offset) {
        // The parent shadow fills in the names, which are then recorded as live.
        ShadowGLES20.glGenTextures(n, textures, offset);
        for (int i = 0; i < n; i++) {
            sLiveTextures.add(textures[offset + i]);
        }
    }

    /** Deletes only with a current context, as a GL driver does. */
    @Implementation
    protected static synchronized void glDeleteTextures(final int n, final int[] textures, final int offset) {
        // The context check is part of the loop condition, so without a current context the whole
        // call removes nothing.
        for (int i = 0; i < n && sContextCurrent.get(); i++) {
            sLiveTextures.remove(textures[offset + i]);
        }
    }

    @Implementation
    protected static synchronized int glCreateShader(final int type) {
        final int shader = ShadowGLES20.glCreateShader(type);
        sShaderTypes.put(shader, type);
        return shader;
    }

    @Implementation
    protected static synchronized void glShaderSource(final int shader, final String source) {
        // Only recorded here; the parent shadow is not called.
        sShaderSources.put(shader, source);
    }

    @Implementation
    protected static synchronized void glAttachShader(final int program, final int shader) {
        sProgramShaders.computeIfAbsent(program, p -> new ArrayList<>()).add(shader);
    }

    @Implementation
    protected static synchronized void glUseProgram(final int program) {
        sProgramInUse = program;
    }

    /** Gives each uniform name a location of its own, the same in every program. */
    @Implementation
    protected static synchronized int glGetUniformLocation(final int program, final String name) {
        // Locations are indices into sUniformNames, so the first name ever asked for gets 0 and
        // the next new one gets 1, whichever program asks.
        if (!sUniformNames.contains(name)) {
            sUniformNames.add(name);
        }
        return sUniformNames.indexOf(name);
    }

    @Implementation
    protected static synchronized void glUniform1f(final int location, final float value) {
        // Values are keyed by name only, so the latest value wins across all programs.
        sUniformValues.put(sUniformNames.get(location), value);
    }

    @Implementation
    protected static synchronized void glDrawArrays(final int mode, final int first, final int count) {
        // sProgramInUse is shared by all threads, so the program recorded is the one last passed
        // to glUseProgram by any thread.
        sDraws.add(new Draw(Thread.currentThread().getName(), sProgramInUse));
    }

    /** Robolectric's EGL14 shadow, keeping its answers, that tracks each thread's current context. */
    @Implements(EGL14.class)
    public static class EglRecorder extends ShadowEGL14 {
        @Implementation
        protected static boolean eglMakeCurrent(final EGLDisplay display, final EGLSurface draw,
                final EGLSurface read, final EGLContext context) {
            // Any context other than EGL_NO_CONTEXT counts as current for the calling thread; the
            // call always reports success and never reaches the parent shadow.
            sContextCurrent.set(context != EGL14.EGL_NO_CONTEXT);
            return true;
        }
    }
}
