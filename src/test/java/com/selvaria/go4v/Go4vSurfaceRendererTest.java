/*
 * Drives Go4vSurfaceRenderer end to end on its own render thread. start builds the renderer with
 * an output Surface and the landscape shape, waits for its callback to receive the SurfaceTexture,
 * wraps that texture in mVideoSource, and waits until the render thread blocks. postFrame draws a
 * solid frame into mVideoSource and idles the main looper. The tests then poll GlRecorder's draws,
 * uniforms and textures with await, or take reports from blocking queues. release, run after each
 * test, shuts down the renderer and joins its thread.
 */
package com.selvaria.go4v;

import static android.opengl.GLES20.GL_FRAGMENT_SHADER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.selvaria.mylibrary.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Go4vSurfaceRenderer's jobs, run as an app runs them: an output Surface, a Surface made from the
 * handed-over SurfaceTexture as the video source, and the main looper idled after each frame.
 */
@RunWith(RobolectricTestRunner.class)
public class Go4vSurfaceRendererTest {
    /**
     * One bound shared by every wait: await, the ready latch and the joins.
     */
    private static final long TIMEOUT_MS = 20_000;
    private final Context mContext = RuntimeEnvironment.getApplication();
    private Go4vSurfaceRenderer mRenderer;
    private Thread mRenderThread;
    private Surface mVideoSource;

    @After
    public void release() throws InterruptedException {
        if (mRenderer != null) {
            // Joining keeps the render thread from still running when the next test starts.
            mRenderer.release();
            mRenderThread.join(TIMEOUT_MS);
        }
    }

    @Test
    public void startHandsOverTheSurfaceTextureAndDrawsPostedFrames() throws Exception {
        start(null, null);
        postFrameAndWait();
        final List<GlRecorder.Draw> draws = GlRecorder.draws();
        // The newest draw must come from the renderer's thread, named go4v_renderer, and use the
        // GO4V fragment shader, which is the default mode.
        final GlRecorder.Draw last = draws.get(draws.size() - 1);
        assertEquals("go4v_renderer", last.thread);
        assertTrue(drawsWith(last, R.raw.go4v_fragment));
    }

    @Test
    public void renderModesPickTheirShaders() throws Exception {
        start(null, null);
        assertEquals(RenderMode.GO4V, mRenderer.getRenderMode());
        postFrameAndWait();
        // Indexed by mode.ordinal(), so this order must match RenderMode's declaration order:
        // GO4V, STEREO, DISPARITY, PASSTHRU.
        final int[] fragments = {R.raw.go4v_fragment, R.raw.stereo_fragment,
                R.raw.disparity_fragment, R.raw.passthru_fragment};
        for (final RenderMode mode : new RenderMode[]{RenderMode.STEREO, RenderMode.DISPARITY,
                RenderMode.PASSTHRU, RenderMode.GO4V}) {
            // No frame is posted after the change, so the mode switch alone must produce a draw
            // with the new program for await to succeed; GO4V comes last to check the switch back.
            mRenderer.setRenderMode(mode);
            assertEquals(mode, mRenderer.getRenderMode());
            assertTrue(mode.name(), await(() -> {
                final List<GlRecorder.Draw> draws = GlRecorder.draws();
                return drawsWith(draws.get(draws.size() - 1), fragments[mode.ordinal()]);
            }));
        }
    }

    @Test
    public void gainAndConvergenceReachTheShaders() throws Exception {
        start(null, null);
        postFrameAndWait();
        mRenderer.setGain(.7f);
        mRenderer.setConvergence(-.2f);
        // With gain .7 and convergence -.2, the expected zoom is 1 + 2 × .7 × .2 = 1.28.
        final float zoom = 1 + 2 * .7f * .2f;
        // Waits until uZoom holds the expected value; the result isn't asserted, so a timeout
        // shows up as a failure in the exact comparisons below.
        await(() -> Float.valueOf(zoom).equals(GlRecorder.uniform("uZoom")));
        assertEquals(.7f, GlRecorder.uniform("uGain"), 0);
        assertEquals(-.2f, GlRecorder.uniform("uConvergence"), 0);
        assertEquals(zoom, GlRecorder.uniform("uZoom"), 0);
    }

    @Test
    public void preConvergenceReachesTheFirstPass() throws Exception {
        start(null, null);
        postFrameAndWait();
        mRenderer.setPreConvergence(.05f);
        await(() -> Float.valueOf(.05f).equals(GlRecorder.uniform("uPreConvergence")));
        assertEquals(.05f, GlRecorder.uniform("uPreConvergence"), 0);
    }

    @Test
    public void disparityAnalysisReportsReconvergenceAndGain() throws Exception {
        final BlockingQueue<float[]> reports = new ArrayBlockingQueue<>(100);
        // offer never blocks; if the queue of 100 is full, further reports are dropped.
        start((reconvergence, gain) -> reports.offer(new float[]{reconvergence, gain}), null);
        // The analysis may take several frames before it reports, so frames keep being posted
        // until a report arrives.
        final float[] report = postFramesUntil(reports);
        assertTrue(Float.isFinite(report[0]));
        // The reported gain must lie between .2 and 1 inclusive.
        assertTrue(report[1] >= .2f && report[1] <= 1f);
    }

    @Test
    public void preConvergenceIsReportedBeforeAndAfterResizing() throws Exception {
        final BlockingQueue<Float> reports = new ArrayBlockingQueue<>(100);
        start(null, reports::offer);
        assertTrue(Float.isFinite(postFramesUntil(reports)));
        mRenderer.changePreConvergenceBitmapSize(new Size(64, 36));
        // Discards the reports queued so far, so the report taken next was made after this clear.
        reports.clear();
        assertTrue(Float.isFinite(postFramesUntil(reports)));
    }

    @Test
    public void releaseEndsTheRenderThreadAndDeletesItsTextures() throws Exception {
        start(null, null);
        postFrameAndWait();
        mRenderer.release();
        mRenderThread.join(TIMEOUT_MS);
        assertFalse(mRenderThread.isAlive());
        // Every generated texture must have been deleted while a context was current on the
        // deleting thread; a deletion made without one leaves its name in this set.
        assertEquals(Set.of(), GlRecorder.liveTextures());
    }

    @Test
    public void nullShapeAndNullRenderModeAreRefused() throws Exception {
        // A null TextureShape must make the four-argument constructor throw NullPointerException.
        assertThrows(NullPointerException.class, () -> new Go4vSurfaceRenderer(mContext,
                new Surface(new SurfaceTexture(false)), null, surfaceTexture -> { }));
        start(null, null);
        postFrameAndWait();
        assertThrows(NullPointerException.class, () -> mRenderer.setRenderMode(null));
    }

    private void start(final DisparityAnalysisCallback disparityCallback,
            final PreConvergenceCallback preConvergenceCallback) throws InterruptedException {
        final CountDownLatch ready = new CountDownLatch(1);
        mRenderer = new Go4vSurfaceRenderer(mContext, new Surface(new SurfaceTexture(false)),
                TextureShape.LANDSCAPE, surfaceTexture -> {
                    mVideoSource = new Surface(surfaceTexture);
                    mRenderThread = Thread.currentThread();
                    ready.countDown();
                }, disparityCallback, preConvergenceCallback);
        assertTrue(ready.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        // The frame listener is set once the callback returns; the loop then waits for frames.
        assertTrue(await(() -> mRenderThread.getState() == Thread.State.WAITING));
    }

    private void postFrame() {
        // The canvas drawn here is queued to the SurfaceTexture when unlocked, which gives the
        // renderer a new frame.
        final Canvas canvas = mVideoSource.lockCanvas(null);
        canvas.drawColor(Color.BLUE);
        mVideoSource.unlockCanvasAndPost(canvas);
        // Runs all tasks pending on the main looper, since Robolectric's paused looper does not
        // run them on its own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void postFrameAndWait() {
        final int before = GlRecorder.draws().size();
        postFrame();
        // A new draw alone is not enough: the thread must also be waiting again, so the frame's
        // work is finished before the test reads the records.
        assertTrue(await(() -> GlRecorder.draws().size() > before
                && mRenderThread.getState() == Thread.State.WAITING));
    }

    /** Posts frames until the queue holds a report, and takes it. */
    private <T> T postFramesUntil(final BlockingQueue<T> reports) throws InterruptedException {
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        T report = null;
        // Each round posts one more frame and waits up to 50 ms for a report; if there is still
        // none after TIMEOUT_MS, the test fails with "no report".
        while (report == null && System.currentTimeMillis() < end) {
            postFrame();
            report = reports.poll(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("no report", report != null);
        return report;
    }

    private boolean drawsWith(final GlRecorder.Draw draw, final int fragment) {
        // ShaderProgram puts any sampler source in front of the fragment source, so the match is
        // by suffix; a program with no recorded fragment shader never matches.
        final String source = GlRecorder.source(draw.program, GL_FRAGMENT_SHADER);
        try (InputStream in = mContext.getResources().openRawResource(fragment)) {
            return source != null
                    && source.endsWith(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean await(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Polls about once a millisecond and returns false on timeout instead of failing, so
            // each caller decides whether to assert.
            LockSupport.parkNanos(1_000_000);
        }
        return true;
    }
}
