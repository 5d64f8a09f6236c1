/*
 * Estimates a pre-convergence value from a texture. On the calling GL thread it downloads the left
 * and right halves at a small size, then on a single background thread it runs the native
 * reconvergence estimate, halves it and hands it to the callback. A new download is skipped while
 * an analysis is still running. changePreConvergenceBitmapSize only records a new size, and the
 * next calcPreConvergence applies it by rebuilding the downloader.
 */
package com.selvaria.go4v;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class downloads a GL texture as side-by-side bitmaps and estimates a pre-convergence value
 * from them on a background thread.
 */
class GlPreConvergenceEstimator {

    // Download utilities
    private BitmapDownloader mContrastEstimationBitmapDownloader;
    private final Context mContext;
    /**
     * Download size of each half, 320x180 by default; it is read only when a downloader is built.
     */
    Size mDownloaderSize;
    boolean mChangeSize;
    SamplerType mSamplerType;
    // Diagnostic timers
    private final FpsMeter mFpsMeter = new FpsMeter("GlPreConvergenceEstimator");
    private static final float SHIFT_RATIO = 0.5f;
    // Background thread for analysis
    private final ThreadPoolExecutor mExecutor;

    /**
     * Instantiates a new gl-based pre-convergence estimator.
     */
    GlPreConvergenceEstimator(Context context, @Nullable SamplerType samplerType) {
        mDownloaderSize = new Size(320, 180);
        mChangeSize = false;
        mContext = context;
        mSamplerType = samplerType;
        mContrastEstimationBitmapDownloader = new BitmapDownloader(mContext,
                mDownloaderSize,
                mSamplerType);
        // No core threads and at most one worker, which ends after 100 ms idle, so analyses never
        // run in parallel.
        mExecutor = new ThreadPoolExecutor( 0,
                1,
                100,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());
    }

    void calcPreConvergence(int target, int textureId, @NonNull PreConvergenceCallback preConvergenceCallback) {
        if (mExecutor.getActiveCount() != 0) {
            // gl thread produces frames faster than the analysis can run.
            return;
        }
        // Rebuilding here, beside the GL download, creates the downloader's GL objects where the
        // download runs, not on the thread that asked for the size change.
        if (mChangeSize) {
            // change bitmap size
            mContrastEstimationBitmapDownloader.release();
            mContrastEstimationBitmapDownloader = new BitmapDownloader(mContext,
                    mDownloaderSize,
                    mSamplerType);
            mChangeSize = false;
        }
        final Pair<Bitmap, Bitmap> contrastEstimationBitmaps =
                mContrastEstimationBitmapDownloader.downloadBitmapsFromTexture(target, textureId);
        // Schedule pre-convergence estimation.
        mExecutor.execute(() -> {
            float preConvergence = BitmapConverter.calculateReconvergence(
                    contrastEstimationBitmaps.first, contrastEstimationBitmaps.second);

            // A raw estimate of 12.0, for example, is reported as 6.0.
            preConvergence *= SHIFT_RATIO;
            // The callback runs on the background worker, not on the GL thread.
            preConvergenceCallback.onPreconvergenceAnalysis(preConvergence);
            mFpsMeter.logFrame();
        });
    }

    void changePreConvergenceBitmapSize(Size preConvergenceBitmapSize) {
        mDownloaderSize = new Size(preConvergenceBitmapSize.getWidth(), preConvergenceBitmapSize.getHeight());
        mChangeSize = true;
    }
    // Releases the bitmap downloader.
    public void release() {
        mContrastEstimationBitmapDownloader.release();
    }
}
