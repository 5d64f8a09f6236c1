/*
 * Builds a GL program from raw resources. readRaw loads each source as UTF-8, and an optional
 * sampler source is put in front of the fragment source. compile turns each source into a shader
 * and throws with the info log if it fails to compile. The constructor then attaches both shaders
 * and links them, throwing with the link log if linking fails. getHandle feeds glUseProgram and
 * uniform lookups, and release deletes the program and both shaders.
 */
package com.selvaria.go4v.glutils;

import static android.opengl.GLES20.*;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.selvaria.go4v.SamplerType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A linked GL program made from a raw vertex and a raw fragment shader. When a SamplerType is given,
 * its sampler declaration goes in front of the fragment source. A GL context must be current.
 */
public class ShaderProgram {
    private final int mVertexShader;
    private final int mFragmentShader;
    private final int mHandle;

    public ShaderProgram(final Context context, @RawRes final int vertex, @RawRes final int fragment,
            @Nullable final SamplerType samplerType) {
        String fragmentSource = readRaw(context, fragment);
        if (samplerType != null) {
            // The sampler source goes first so its declarations come before their uses in the
            // fragment source; the newline keeps its last line apart from the fragment's first
            // line.
            fragmentSource = readRaw(context, samplerType.SHADER) + "\n" + fragmentSource;
        }
        mVertexShader = compile(GL_VERTEX_SHADER, readRaw(context, vertex));
        mFragmentShader = compile(GL_FRAGMENT_SHADER, fragmentSource);

        mHandle = glCreateProgram();
        glAttachShader(mHandle, mVertexShader);
        glAttachShader(mHandle, mFragmentShader);
        glLinkProgram(mHandle);
        final int[] status = new int[1];
        glGetProgramiv(mHandle, GL_LINK_STATUS, status, 0);
        if (status[0] != GL_TRUE) {
            // The log is read before release, since release deletes the program the log belongs
            // to.
            final String log = glGetProgramInfoLog(mHandle);
            release();
            throw new IllegalStateException("program link failed: " + log);
        }
    }

    public int getHandle() {
        return mHandle;
    }

    public void release() {
        glDeleteProgram(mHandle);
        glDeleteShader(mVertexShader);
        glDeleteShader(mFragmentShader);
    }

    private static int compile(final int type, final String source) {
        final int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        final int[] status = new int[1];
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        if (status[0] != GL_TRUE) {
            final String log = glGetShaderInfoLog(shader);
            // The shader is deleted before throwing, because the caller never receives its name
            // and couldn't delete it later.
            glDeleteShader(shader);
            throw new IllegalStateException("shader compile failed: " + log);
        }
        return shader;
    }

    private static String readRaw(final Context context, @RawRes final int resource) {
        try (InputStream in = context.getResources().openRawResource(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An unreadable resource becomes an unchecked RuntimeException wrapping the
            // IOException, so the constructor doesn't declare IOException.
            throw new RuntimeException(e);
        }
    }
}
