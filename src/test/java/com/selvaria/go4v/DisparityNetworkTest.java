/*
 * Exercises ModelDef's network loading and BitmapDisparityEstimator with the landscape model
 * definition. One test checks that preloadNetwork and later loadNetwork calls share a single
 * network instance. The other feeds pairs of solid frames to the estimator and uses assertEstimate
 * to check that each output has the model's input size and the expected gray at two opposite
 * corners.
 */
package com.selvaria.go4v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The disparity network through ModelDef and BitmapDisparityEstimator, on the SNPE stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DisparityNetworkTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ModelDef mModelDef = TextureShape.LANDSCAPE.mModelDef;

    @Test
    public void preloadedNetworkIsTheOneLaterLoadsGet() {
        mModelDef.preloadNetwork(mContext);
        final Object network = mModelDef.loadNetwork(mContext);
        assertNotNull(network);
        // assertSame requires the very same instance, so a second load must return the preloaded
        // network rather than build a new one.
        assertSame(network, mModelDef.loadNetwork(mContext));
    }

    @Test
    public void estimateComesFromBothFramesAtModelSizeOrScaled() {
        final BitmapDisparityEstimator estimator = new BitmapDisparityEstimator(mContext, mModelDef);
        final int width = mModelDef.mInputWidth;
        final int height = mModelDef.mInputHeight;
        // The stand-in's output is the mean absolute RGB difference: 90 / 3 = 30 gray levels.
        assertEstimate(estimator.estimateDisparity(solid(width, height, Color.rgb(10, 20, 30)),
                solid(width, height, Color.rgb(100, 20, 30))), 30);
        // Identical frames differ nowhere, so the estimate is gray 0.
        assertEstimate(estimator.estimateDisparity(solid(width, height, Color.rgb(10, 20, 30)),
                solid(width, height, Color.rgb(10, 20, 30))), 0);
        // 160×90 is not the model's input size, so the frames are scaled first; a difference of 60
        // in every channel averages to 60, and the output still has the model's size.
        assertEstimate(estimator.estimateDisparity(solid(160, 90, Color.rgb(0, 0, 0)),
                solid(160, 90, Color.rgb(60, 60, 60))), 60);
    }

    private void assertEstimate(final Bitmap estimate, final int gray) {
        assertEquals(mModelDef.mInputWidth, estimate.getWidth());
        assertEquals(mModelDef.mInputHeight, estimate.getHeight());
        // Solid inputs give a uniform output, so the first and last pixels stand for the whole
        // map.
        assertEquals(Color.rgb(gray, gray, gray), estimate.getPixel(0, 0));
        assertEquals(Color.rgb(gray, gray, gray),
                estimate.getPixel(estimate.getWidth() - 1, estimate.getHeight() - 1));
    }

    private static Bitmap solid(final int width, final int height, final int color) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
