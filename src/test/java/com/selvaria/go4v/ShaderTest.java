/*
 * For each shader combination, builds a ShaderProgram, takes the vertex and fragment sources
 * GlRecorder saw and runs each through glslangValidator, which must be on the PATH. It then uses a
 * pattern to check that the required attributes and uniforms are declared. Every vertex source
 * must declare aPosition, aTextureCoord and uZoom; the fragment names are given per call.
 */
package com.selvaria.go4v;

import static android.opengl.GLES20.GL_FRAGMENT_SHADER;
import static android.opengl.GLES20.GL_VERTEX_SHADER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvaria.go4v.glutils.ShaderProgram;
import com.selvaria.mylibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

/**
 * Every shader, as ShaderProgram composes it with each SamplerType that the code passes for it,
 * compiles with glslangValidator and declares what the Java code looks up in it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShaderTest {

    @Test
    public void everyShaderCompilesAsComposedAndDeclaresItsInputs() throws Exception {
        // No sampler source is put in front here, so the shifter fragment must declare cameraTex
        // itself.
        check(R.raw.shifter_shader_fragment, null, "cameraTex", "uPreConvergence");
        check(R.raw.texture_download_fragment, SamplerType.INTERNAL,
                "cameraTex", "disparityTex", "uDisparityTexIsBound");
        check(R.raw.texture_download_fragment, SamplerType.EXTERNAL,
                "cameraTex", "disparityTex", "uDisparityTexIsBound");
        check(R.raw.go4v_fragment, SamplerType.INTERNAL,
                "cameraTex", "disparityTex", "uGain", "uConvergence");
        check(R.raw.stereo_fragment, SamplerType.INTERNAL, "cameraTex", "uConvergence");
        check(R.raw.disparity_fragment, SamplerType.INTERNAL, "disparityTex");
        check(R.raw.passthru_fragment, SamplerType.INTERNAL, "cameraTex");
    }

    private static void check(final int fragment, final SamplerType samplerType,
            final String... uniforms) throws Exception {
        final ShaderProgram program = new ShaderProgram(RuntimeEnvironment.getApplication(),
                R.raw.vertex, fragment, samplerType);
        final String vertexSource = GlRecorder.source(program.getHandle(), GL_VERTEX_SHADER);
        final String fragmentSource = GlRecorder.source(program.getHandle(), GL_FRAGMENT_SHADER);
        validate(vertexSource, "vert");
        validate(fragmentSource, "frag");
        for (final String input : new String[]{"aPosition", "aTextureCoord", "uZoom"}) {
            assertDeclared(vertexSource, input);
        }
        for (final String uniform : uniforms) {
            assertDeclared(fragmentSource, uniform);
        }
    }

    private static void assertDeclared(final String source, final String name) {
        // Matches a uniform or attribute qualifier, one type word, the name and a semicolon. So
        // "uniform float uGain;" passes, while "uniform float uGain, uOther;", an array
        // declaration or an "in" qualifier does not.
        assertTrue(name + " is not declared in:\n" + source, Pattern.compile(
                "\\b(uniform|attribute)\\s+\\w+\\s+" + name + "\\s*;").matcher(source).find());
    }

    private static void validate(final String source, final String stage) throws Exception {
        // The .vert or .frag suffix tells glslangValidator which stage to compile the file as.
        final File file = File.createTempFile("go4v", "." + stage);
        file.deleteOnExit();
        Files.writeString(file.toPath(), source);
        final Process process = new ProcessBuilder("glslangValidator", file.getPath())
                .redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8);
        // A nonzero exit fails the test with the source and the validator's messages together.
        assertEquals(source + "\n" + output, 0, process.waitFor());
    }
}
