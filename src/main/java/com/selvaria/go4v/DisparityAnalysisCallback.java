package com.selvaria.go4v;

/**
 * GlDisparityEstimator calls this on its background executor thread.
 */
public interface DisparityAnalysisCallback {
    /**
     * Callback during disparity analysis
     * @param reconvergence automatic disparity reconvergence value
     * @param disparityCoef disparity gain in [0.2, 1.0]
     */
    void onDisparityAnalysis(float reconvergence, float disparityCoef);
}
