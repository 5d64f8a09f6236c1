/*
 * Describes each disparity network by its input width, height and raw model resource, and lazily
 * builds one SNPE network per constant. Loading runs under a per-constant lock, so concurrent
 * callers share a single build and later calls return the cached network.
 */
package com.selvaria.go4v;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.RawRes;

import com.selvaria.mylibrary.R;
import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.SNPE;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public enum ModelDef {
	/** See {@link TextureShape#LANDSCAPE}. */
	DISPARITY_NN_c075ccc_LANDSCAPE    (    224,    128, R.raw.disp_nn_c075ccc_224_128_mobilenet_v1),
	/** See {@link TextureShape#PORTRAIT}. */
	DISPARITY_NN_c075ccc_PORTRAIT       (    128,    224, R.raw.disp_nn_c075ccc_224_128_mobilenet_v1);
	private static final String TAG = ModelDef.class.getSimpleName();
	/**
	 * Both named inputs get the same shape, [1, height, width, 3]; for LANDSCAPE that is [1, 128,
	 * 224, 3].
	 */
	private static final Pair<String, String> INPUT_LAYERS = new Pair<>("0", "1");
	final @RawRes int mModelRes;
	final int mInputWidth;
	final int mInputHeight;
	private final Object mModelLock = new Object();
	private NeuralNetwork mModel;

	ModelDef(final int inputWidth, final int inputHeight, final @RawRes int modelRes) {
		mInputWidth = inputWidth;
		mInputHeight = inputHeight;
		mModelRes = modelRes;
	}

	NeuralNetwork loadNetwork(final Context context) {
		synchronized (mModelLock) {
			if (mModel != null)
				return mModel;

			try (final InputStream in = context.getResources().openRawResource(mModelRes)) {
				final HashMap<String, int[]> inputDimensionsMap = new HashMap<>();
				inputDimensionsMap.put(INPUT_LAYERS.first, new int[]{1, mInputHeight, mInputWidth, 3});
				inputDimensionsMap.put(INPUT_LAYERS.second, new int[]{1, mInputHeight, mInputWidth, 3});
				// The network is built for the GPU runtime only, from the application context.
				mModel = new SNPE.NeuralNetworkBuilder((Application) context.getApplicationContext())
						.setDebugEnabled(false)
						.setRuntimeOrder(new NeuralNetwork.Runtime[]{NeuralNetwork.Runtime.GPU})
						.setInputDimensions(inputDimensionsMap)
						.setModel(in, in.available())
						.build();
			} catch (IOException e) {
				// On failure mModel stays null, so a later call tries the load again.
				throw new RuntimeException(e);
			}
			Log.i(TAG, "go4v network loaded successfully");
			return mModel;
		}
	}

	/**
	 * Lets callers pay the load cost before the first frame; the network itself is not returned.
	 */
	public void preloadNetwork(final Context context) {
		loadNetwork(context);
	}
}
