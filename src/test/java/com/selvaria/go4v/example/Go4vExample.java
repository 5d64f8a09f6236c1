/*
 * Drives a Go4vSurfaceRenderer as an app would: the renderer hands back a SurfaceTexture, which is
 * wrapped as the video source and drawn into frame by frame. The callbacks write each analysis
 * back into the renderer and open latches that the test thread waits on, so frames keep coming
 * until each report has arrived, and release comes last.
 */
package com.selvaria.go4v.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.selvaria.go4v.Go4vSurfaceRenderer;
import com.selvaria.go4v.ModelDef;
import com.selvaria.go4v.RenderMode;
import com.selvaria.go4v.TextureShape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays an app's part through Go4V's public API under Robolectric: it is the video source of a
 * Go4vSurfaceRenderer, feeds the analysis back and prints what it gets. Run it by name (see the
 * README); it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Go4vExample {
    /**
     * This is a field, not a local, because the callbacks passed to the constructor read it, and
     * it is set only once that constructor returns.
     */
    private Go4vSurfaceRenderer mRenderer;
    private final CountDownLatch mPreConvergenceReported = new CountDownLatch(1);
    private final CountDownLatch mDisparityReported = new CountDownLatch(1);

    @Test
    public void run() throws InterruptedException {
        final Context context = RuntimeEnvironment.getApplication();
        ModelDef.DISPARITY_NN_c075ccc_LANDSCAPE.preloadNetwork(context);

        // It holds one texture, and add on a full ArrayBlockingQueue throws IllegalStateException,
        // so a second handover before the first is taken would throw inside the renderer's
        // callback.
        final BlockingQueue<SurfaceTexture> handedOver = new ArrayBlockingQueue<>(1);
        mRenderer = new Go4vSurfaceRenderer(context, new Surface(new SurfaceTexture(false)),
                TextureShape.LANDSCAPE, handedOver::add,
                (reconvergence, disparityCoef) -> {
                    System.out.printf("disparity analysis: reconvergence %.4f, gain %.4f%n",
                            reconvergence, disparityCoef);
                    mRenderer.setConvergence(reconvergence);
                    mRenderer.setGain(disparityCoef);
                    mDisparityReported.countDown();
                },
                preConvergence -> {
                    System.out.printf("pre-convergence: %.4f%n", preConvergence);
                    mRenderer.setPreConvergence(preConvergence);
                    mPreConvergenceReported.countDown();
                });
        // Waits up to 10 s for the handover; poll gives null if no texture came in that time.
        final Surface videoSource = new Surface(handedOver.poll(10, TimeUnit.SECONDS));

        // The first frame drawn reports a pre-convergence.
        postFramesUntil(videoSource, mPreConvergenceReported);
        for (final RenderMode mode : RenderMode.values()) {
            mRenderer.setRenderMode(mode);
            postFrame(videoSource);
            System.out.println("render mode: " + mRenderer.getRenderMode());
        }
        mRenderer.changePreConvergenceBitmapSize(new Size(160, 90));
        // The network loads in the background; frames go on until it has reported once.
        postFramesUntil(videoSource, mDisparityReported);
        mRenderer.release();
        System.out.println("released");
    }

    private static void postFramesUntil(final Surface videoSource, final CountDownLatch reported)
            throws InterruptedException {
        // Runs at most 200 rounds, each waiting up to 50 ms and then posting a frame, so about 10
        // s in all. If the latch is already open, no frame is posted.
        for (int frame = 0; frame < 200 && !reported.await(50, TimeUnit.MILLISECONDS); frame++) {
            postFrame(videoSource);
        }
    }

    /** A side-by-side frame: the same square, a little further right in the left half. */
    private static void postFrame(final Surface videoSource) {
        final Canvas canvas = videoSource.lockCanvas(null);
        final Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        canvas.drawColor(Color.DKGRAY);
        // Both squares are 100×100 at y 400 to 500, and the second starts 480 px to the right of
        // the first.
        canvas.drawRect(420, 400, 520, 500, paint);
        canvas.drawRect(900, 400, 1000, 500, paint);
        videoSource.unlockCanvasAndPost(canvas);
        // Robolectric runs tasks posted to the main looper only when it is idled, so this runs
        // whatever the post queued there before the next frame is drawn.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
