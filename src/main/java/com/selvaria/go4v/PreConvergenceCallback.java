/*
 * Single-method listener handed to the pre-convergence estimator, taking one float value.
 */
package com.selvaria.go4v;

public interface PreConvergenceCallback {
	void onPreconvergenceAnalysis (float preConvergence);
}
