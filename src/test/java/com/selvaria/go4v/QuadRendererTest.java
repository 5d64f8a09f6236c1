/*
 * Builds a QuadRenderer from the shared vertex shader, the passthrough fragment and the external
 * sampler, then runs prerender and render. Through GlRecorder it checks that the last draw used
 * the quad's program and that the fragment source is the external_texture source followed by the
 * passthrough fragment. raw reads a raw resource as UTF-8 so the sources can be compared.
 */
package com.selvaria.go4v;

import static android.opengl.GLES20.GL_FRAGMENT_SHADER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selvaria.mylibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuadRendererTest {

    @Test
    public void drawsWithItsShadersAndSampler() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final QuadRenderer quad = new QuadRenderer(context, R.raw.vertex, R.raw.passthru_fragment,
                SamplerType.EXTERNAL);
        quad.prerender();
        quad.render();
        final List<GlRecorder.Draw> draws = GlRecorder.draws();
        // The newest recorded draw must be the one render made, using the quad's own program.
        assertEquals(quad.getProgram(), draws.get(draws.size() - 1).program);
        final String fragment = GlRecorder.source(quad.getProgram(), GL_FRAGMENT_SHADER);
        // The EXTERNAL sampler's source must come first and the passthrough fragment source last.
        assertTrue(fragment.startsWith(raw(context, R.raw.external_texture)));
        assertTrue(fragment.endsWith(raw(context, R.raw.passthru_fragment)));
        quad.release();
    }

    private static String raw(final Context context, final int resource) throws Exception {
        try (InputStream in = context.getResources().openRawResource(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
