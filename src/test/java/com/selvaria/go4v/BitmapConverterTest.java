/*
 * Checks BitmapConverter's native bitmap operations on hand-built bitmaps one or two rows high.
 * Each test builds ARGB_8888 bitmaps with bitmap or row, runs one operation, then reads the pixels
 * back with pixels and compares exact colors or floats. gray turns a level into an opaque gray
 * color, so expected values can be written as levels.
 */
package com.selvaria.go4v;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native rules of libbitmapconverter on small bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapConverterTest {

    @Test
    public void floatConversionsKeepOrderAndClampGray() {
        // The alpha of 128 in the first pixel must not appear in the floats: the output holds only
        // R, G and B, each divided by 255, pixel by pixel, so 51 gives .2 and 102 gives .4.
        final Bitmap rgb = bitmap(2, 2,
                Color.argb(128, 255, 0, 51), Color.rgb(0, 102, 255),
                Color.rgb(51, 51, 51), Color.rgb(0, 0, 0));
        // Four pixels times three channels give twelve floats.
        final float[] floats = new float[12];
        BitmapConverter.convertBitmapToFloatArray(rgb, floats);
        assertArrayEquals(new float[]{1, 0, .2f, 0, .4f, 1, .2f, .2f, .2f, 0, 0, 0}, floats, 1e-6f);

        final Bitmap gray = bitmap(3, 1, 0, 0, 0);
        // Floats become gray levels times 255, clamped to the valid range: -.5 becomes 0, .5 gives
        // 127.5 and rounds to 128, and 2 becomes 255.
        BitmapConverter.convertFloatArrayToBitmap(new float[]{-.5f, .5f, 2f}, gray);
        assertArrayEquals(new int[]{Color.BLACK, Color.rgb(128, 128, 128), Color.WHITE},
                pixels(gray));
    }

    @Test
    public void decayedPriorAddsNewEstimateWithClamping() {
        final Bitmap prior = bitmap(2, 1, gray(100), gray(200));
        // A decay of .4 keeps 60% of each level, so 100 becomes 60 and 200 becomes 120.
        BitmapConverter.decayDisparityMap(prior, .4f);
        assertArrayEquals(new int[]{gray(60), gray(120)}, pixels(prior));

        // The sum saturates: 60 + 20 = 80, while 120 + 250 = 370 clamps to 255.
        BitmapConverter.addDisparityMaps(prior, bitmap(2, 1, gray(20), gray(250)));
        assertArrayEquals(new int[]{gray(80), gray(255)}, pixels(prior));
    }

    @Test
    public void standardDeviationIsInGrayLevels() {
        assertEquals(0f, BitmapConverter.calculateStdDeviation(
                bitmap(2, 1, gray(77), gray(77))), 1e-6f);
        // Levels 0, 200, 0, 200 have a mean of 100 and every deviation is 100, so the expected
        // result is 100; dividing by n − 1 would give about 115.5, so the population form is
        // what's expected.
        assertEquals(100f, BitmapConverter.calculateStdDeviation(
                bitmap(4, 1, gray(0), gray(200), gray(0), gray(200))), 1e-3f);
    }

    @Test
    public void reconvergenceFindsTheShiftAndItsSign() {
        final int width = 64;
        final int[] scene = new int[width + 10];
        for (int x = 0; x < scene.length; x++) {
            // Because 251 is prime and the scene has only 74 pixels, taking 37x mod 251 gives 74
            // distinct levels in 0..250, so only one shift lines the two rows up.
            scene[x] = gray((x * 37) % 251);
        }
        // right(x) = left(x + 5): the right view sees the scene 5 pixels further along.
        final Bitmap left = row(scene, 0, width);
        final Bitmap right = row(scene, 5, width);
        // The result is the shift as a fraction of the width, 5 / 64 = .078125, and swapping the
        // two views flips its sign.
        assertEquals(5f / width, BitmapConverter.calculateReconvergence(left, right), 1e-6f);
        assertEquals(-5f / width, BitmapConverter.calculateReconvergence(right, left), 1e-6f);
    }

    @Test
    public void applyDisparityScalesTheMapToTheVideo() {
        final Bitmap video = bitmap(6, 1, gray(10), gray(20), gray(30), gray(40), gray(50),
                gray(60));
        // A white map moves every pixel by the whole shift.
        BitmapConverter.applyDisparity(video, bitmap(3, 1, Color.WHITE, Color.WHITE, Color.WHITE),
                2f);
        // Each pixel takes the level 2 pixels to its left, and positions before the left edge take
        // the first pixel, so x = 1 reads x = -1 and gets level 10.
        assertArrayEquals(new int[]{gray(10), gray(10), gray(10), gray(20), gray(30), gray(40)},
                pixels(video));
    }

    private static int gray(final int level) {
        return Color.rgb(level, level, level);
    }

    private static Bitmap bitmap(final int width, final int height, final int... colors) {
        // createBitmap from an int array gives an immutable bitmap; the mutable copy lets the
        // converter write pixels in place.
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
                .copy(Bitmap.Config.ARGB_8888, true);
    }

    private static Bitmap row(final int[] scene, final int from, final int width) {
        final int[] colors = new int[width];
        System.arraycopy(scene, from, colors, 0, width);
        return bitmap(width, 1, colors);
    }

    private static int[] pixels(final Bitmap bitmap) {
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
