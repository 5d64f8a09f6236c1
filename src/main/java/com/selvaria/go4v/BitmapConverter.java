package com.selvaria.go4v;

import android.graphics.Bitmap;

/**
 * Utility class to convert between bitmaps and float arrays
 */
class BitmapConverter {

    static {
        // The native library is loaded when this class is first used, so it is present before any
        // native method here can be called.
        System.loadLibrary("bitmapconverter");
    }

    /**
     * Only static methods; never instantiated.
     */
    private BitmapConverter() {
    }

    /**
     * This native method converts a bitmap's RGB pixels to a float tensor comprised of normalized
     * RGB float values.
     *
     * This method should normalize RGB values so that each color component spans [0.0, 1.0]. Alpha
     * information may not be preserved.
     *
     * @param src bitmap to read from
     * @param dst floating point buffer to write to with length (src.Width * src.Height * 3)
     */
    static native void convertBitmapToFloatArray(Bitmap src, float[] dst);

    /**
     * Shifts the pixels of source in place. The disparity map is first brought to the source's
     * size, so the native call always gets two bitmaps of equal dimensions. The sign of shift sets
     * the direction of the shift.
     */
    static void applyDisparity(Bitmap source, Bitmap disparity, float shift) {
        if (source.getWidth() != disparity.getWidth() ||
                source.getHeight() != disparity.getHeight()) {
            // The scaled copy replaces only the local reference. The caller's disparity bitmap is
            // left untouched.
            disparity = Bitmap.createScaledBitmap(disparity, source.getWidth(), source.getHeight(),
                    true);
        }
        nativeApplyDisparity(source, disparity, shift);
    }

    /**
     * This native method generates a stereo image by shifting pixels in a 4 channel view texture
     * proportional to a disparity map, and write to the modified texture
     * @param video input/output 4 channel view texture
     * @param disparity single channel disparity texture
     * @param shift signed maximum shift to apply to video
     */
    private static native void nativeApplyDisparity(Bitmap video, Bitmap disparity, float shift);

    /**
     * This native method combines disparity maps.
     * @param dst 'old' disparity map. Will be modified to contain result.
     * @param src 'new' disparity map. Unmodified.
     */
    static native void addDisparityMaps(Bitmap dst, Bitmap src);

    /**
     * This native method combines disparity maps.
     * @param dst 'old' disparity map. Will be modified to contain result.
     * @param src 'new' disparity map. Unmodified.
     */
    static native void averageBitmaps(Bitmap dst, Bitmap src);

    /**
     * This native method applies an exponential decay to a disparity map.
     * @param disparityMap 1 channel disparity map.
     * @param decayRate decay rate in [0.0, 1.0]
     */
    static native void decayDisparityMap(Bitmap disparityMap, float decayRate);

    /**
     * This native method calculates the standard deviation of a disparity map.
     * @param disparityMap 1 channel disparity map.
     */
    static native float calculateStdDeviation(Bitmap disparityMap);

    /**
     * This native method calculates a reasonable estimate of where a disparity map's pixels should
     * converge.
     * @param left left video frame.
     * @param right right video frame.
     * @return Estimated reconvergence factor.
     */
    static native float calculateReconvergence(Bitmap left, Bitmap right);

    /**
     * This native method converts the contents of a floating point buffer of grayscale pixels to
     * an ARGB_8888 bitmap.
     *
     * @param src buffer containing grayscale pixels
     * @param dst bitmap to write to
     */
    static native void convertFloatArrayToBitmap(float[] src, Bitmap dst);
}
