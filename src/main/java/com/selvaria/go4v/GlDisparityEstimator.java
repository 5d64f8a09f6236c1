package com.selvaria.go4v;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES32;
import android.os.AsyncTask;
import android.util.Pair;
import android.util.Size;

import androidx.annotation.Nullable;

import com.selvaria.go4v.glutils.Texture;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class contains a renderer capable of downloading a GL texture as bitmaps. The bitmaps are
 * passed through a neural network that estimates disparity, as pre-computed OpenGL textures.
 */
class GlDisparityEstimator {

    // Download and conversion utilities
    private final BitmapDownloader mBitmapDownloader;
    /**
     * A 160×90 pair used only for the reconvergence estimate passed to the callback.
     */
    private final BitmapDownloader mContrastEstimationBitmapDownloader;
    /**
     * mDisparityMap holds the latest combined estimate for upload. mDisparityBackBuffer is the
     * working copy the background task combines into. Both are at model input size.
     */
    private final Bitmap mDisparityMap;
    private final Bitmap mDisparityBackBuffer;
    /**
     * Four bytes per ARGB_8888 pixel. For example, 320×180 gives 230,400 bytes.
     */
    private final ByteBuffer mScratchByteBuffer;
    // Background thread for network execution
    private final ThreadPoolExecutor mExecutor;
    // Diagnostic timers
    private final FpsMeter mFpsMeter = new FpsMeter("GlDisparityEstimator");
    // ML model
    @Nullable
    private BitmapDisparityEstimator mBitmapDisparityEstimator;
    // GL resources
    private Texture mDisparityTexture;

    /**
     * Instantiates a new gl-based disparity estimator.
     */
    GlDisparityEstimator(Context context, TextureShape textureShape,
            @Nullable SamplerType samplerType) {
        // Instantiate bitmap downloader.
        mBitmapDownloader = new BitmapDownloader(context,
                new Size(textureShape.mModelDef.mInputWidth, textureShape.mModelDef.mInputHeight),
                samplerType);
        // Instantiate contrast estimation bitmap downloader.
        mContrastEstimationBitmapDownloader = new BitmapDownloader(context,
                new Size(160, 90),
                samplerType);
        // Instantiate the disparity estimator on a background thread and store the instance in a
        // member variable.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> mBitmapDisparityEstimator =
                new BitmapDisparityEstimator(context, textureShape.mModelDef));

        // Allocate a bitmap to hold the recent disparity estimate.
        mDisparityMap = Bitmap.createBitmap(textureShape.mModelDef.mInputWidth,
                textureShape.mModelDef.mInputHeight,
                Bitmap.Config.ARGB_8888);
        final Canvas disparityCanvas = new Canvas(mDisparityMap);
        // Uniform mid-gray, so the texture has defined contents before the first estimate arrives.
        disparityCanvas.drawColor(Color.rgb(128, 128, 128));
        // A null texture makes uploadTexture create one. This needs a current GL context.
        mDisparityTexture = GlUtils.uploadTexture(mDisparityMap, mDisparityTexture);
        GlUtils.checkGlError();

        mDisparityBackBuffer = mDisparityMap.copy(Bitmap.Config.ARGB_8888, true);
        mScratchByteBuffer = ByteBuffer.allocateDirect(
                textureShape.mModelDef.mInputWidth *
                        textureShape.mModelDef.mInputHeight * 4);

        // At most one thread, with an unbounded queue. The idle thread exits after 100 ms.
        mExecutor = new ThreadPoolExecutor( 0,
                1,
                100,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());
    }

    /**
     * Called per frame with a current GL context. Returns the current disparity texture without
     * new work while the estimator is loading or a task is running.
     */
    int convertStereoToDisparityTexture(int target, int textureId,
            DisparityAnalysisCallback disparityAnalysisCallback) {
        if (mBitmapDisparityEstimator == null) {
            // The estimator is still being created.
            return mDisparityTexture.getHandle();
        }
        if (mExecutor.getActiveCount() != 0) {
            // gl thread produces frames faster than network can run.
            return mDisparityTexture.getHandle();
        }

        // Use recent disparity estimate as a prior.
        synchronized (mDisparityMap) {
            copyBitmapPixels(mDisparityBackBuffer, mDisparityMap);
        }
        // Decays the prior by a rate of 0.4 before it is sampled by the download shader and
        // combined with the new estimate.
        BitmapConverter.decayDisparityMap(mDisparityBackBuffer, .4f);
        mDisparityTexture = GlUtils.uploadTexture(mDisparityBackBuffer, mDisparityTexture);
        // Schedule a bitmap download.
        final Pair<Bitmap, Bitmap> bitmaps = mBitmapDownloader.downloadBitmapsFromTexture(target,
                textureId,
                GLES32.GL_TEXTURE_2D,
                mDisparityTexture.getHandle());
        // Downloaded on the GL thread along with the main pair; it is read only inside the task.
        final Pair<Bitmap, Bitmap> contrastEstimationBitmaps =
                mContrastEstimationBitmapDownloader.downloadBitmapsFromTexture(target, textureId);
        // Schedule disparity estimation.
        mExecutor.execute(() -> {
            // Combine with recent disparity estimate.
            Bitmap newDisparityMap = mBitmapDisparityEstimator.estimateDisparity(bitmaps.second,
                    bitmaps.first);
            // The downloader returns (right, left), so bitmaps.second is passed as the left frame
            // above. The new estimate is added into the decayed prior in place.
            BitmapConverter.addDisparityMaps(mDisparityBackBuffer, newDisparityMap);
            // Copy the combined estimate into the disparity map, under the lock the upload takes.
            synchronized (mDisparityMap) {
                copyBitmapPixels(mDisparityMap, mDisparityBackBuffer);
            }
            if(disparityAnalysisCallback != null) {
                float reconvergence = BitmapConverter.calculateReconvergence(
                        contrastEstimationBitmaps.first, contrastEstimationBitmaps.second);
                float stdDeviation = BitmapConverter.calculateStdDeviation(mDisparityMap);
                // Gain is 2/σ clamped to [0.2, 1.0]. For example, σ = 4 gives 0.5, σ ≤ 2 gives
                // 1.0, and σ ≥ 10 gives 0.2. σ = 0 gives +Infinity, which clamps to 1.0.
                float disparityCoef = 2f / stdDeviation;
                if (disparityCoef > 1f)
                    disparityCoef = 1f;
                if (disparityCoef < 0.2f)
                    disparityCoef = 0.2f;
                disparityAnalysisCallback.onDisparityAnalysis(reconvergence, disparityCoef);
            }
            mFpsMeter.logFrame();
        });

        // Update OpenGL texture with the previous disparity estimate.
        synchronized (mDisparityMap) {
            mDisparityTexture = GlUtils.uploadTexture(mDisparityMap, mDisparityTexture);
        }
        // The texture shows the last completed estimate, not the one just scheduled.
        return mDisparityTexture.getHandle();
    }

    /**
     * Both bitmaps must be ARGB_8888 at model input size to fit the scratch buffer. Each copy
     * advances the position, hence the rewinds.
     */
    private void copyBitmapPixels( Bitmap dst, Bitmap src ) {
        mScratchByteBuffer.rewind();
        src.copyPixelsToBuffer(mScratchByteBuffer);
        mScratchByteBuffer.rewind();
        dst.copyPixelsFromBuffer(mScratchByteBuffer);
    }

    /**
     * Releases GL objects, so it needs the GL context current.
     */
    void release() {
        mBitmapDownloader.release();
        mContrastEstimationBitmapDownloader.release();
        mDisparityTexture.release();
    }
}
