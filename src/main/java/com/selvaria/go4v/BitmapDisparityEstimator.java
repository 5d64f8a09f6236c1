package com.selvaria.go4v;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.ArrayMap;
import android.util.Log;

import com.qualcomm.qti.snpe.FloatTensor;
import com.qualcomm.qti.snpe.NeuralNetwork;

import java.util.Collections;
import java.util.Map;

/**
 * Utility class for running the disparity model on a pair of RGB bitmaps and producing a
 * grayscale disparity bitmap.
 */
class BitmapDisparityEstimator {

    private static final String TAG = BitmapDisparityEstimator.class.getSimpleName();
    private final Bitmap mScratchBitmap;
    private final NeuralNetwork mNeuralNetwork;
    private final ModelDef mModelDef;
    private final Map<String, FloatTensor> mNetworkInputs;
    /**
     * Input holds interleaved RGB, three floats per pixel, to match the 1×H×W×3 tensors. Output
     * holds one float per pixel. For example, a 320×180 model input gives 172,800 and 57,600
     * floats.
     */
    private final float[] mScratchBufferInput;
    private final float[] mScratchBufferOutput;

    /**
     * Instantiates a new bitmap disparity estimator. This constructor is somewhat slow; it loads
     * the network into memory.
     *
     * @param context used to load the network into memory
     */
    BitmapDisparityEstimator(Context context, ModelDef modelDef) {
        mModelDef = modelDef;
        // Load the model.
        mNeuralNetwork = modelDef.loadNetwork(context);
        // A null network fails construction at once rather than on the first estimate.
        if (mNeuralNetwork == null) {
            throw new NullPointerException();
        }
        // Allocate scratch float buffers once to optimize performance.
        mScratchBufferInput = new float[modelDef.mInputWidth * modelDef.mInputHeight * 3];
        mScratchBufferOutput = new float[modelDef.mInputWidth * modelDef.mInputHeight];
        // Create scratch bitmap for draw operations.
        mScratchBitmap = Bitmap.createBitmap(modelDef.mInputWidth,
                modelDef.mInputHeight,
                Bitmap.Config.ARGB_8888);
        // Create input tensors.
        final Map<String, FloatTensor> networkInputs = new ArrayMap<>();
        // Shape is {batch, height, width, channels}: one frame, channels last. This is the layout
        // convertBitmapToFloatArray writes.
        FloatTensor leftInputTensor = mNeuralNetwork.createFloatTensor(
                new int[] {1, modelDef.mInputHeight, modelDef.mInputWidth, 3});
        // estimateDisparity looks tensors up by these same keys. "0" takes the left frame and "1"
        // the right frame.
        networkInputs.put("0", leftInputTensor );
        FloatTensor rightInputTensor = mNeuralNetwork.createFloatTensor(
                new int[] {1, modelDef.mInputHeight, modelDef.mInputWidth, 3} );
        networkInputs.put("1", rightInputTensor );
        // Only the map is read-only. The tensor contents are overwritten on every estimate.
        mNetworkInputs = Collections.unmodifiableMap( networkInputs );
    }

    /**
     * Runs the model on a stereo pair and returns a new immutable grayscale bitmap at the model
     * input size. Scratch buffers, tensors and the scratch bitmap are shared by the instance, so
     * calls on one instance must not overlap.
     */
    Bitmap estimateDisparity( Bitmap aLeftBitmap, Bitmap aRightBitmap ) {
        // Make scaled copies of input bitmaps.
        Bitmap leftBitmap;
        Bitmap rightBitmap;
        // Only the left bitmap's size is checked, so both inputs are expected to share dimensions.
        if (aLeftBitmap.getWidth() == mModelDef.mInputWidth &&
                aLeftBitmap.getHeight() == mModelDef.mInputHeight) {
            // Copying to ARGB_8888 gives the native converter a fixed pixel format even when no
            // scaling is needed.
            leftBitmap = aLeftBitmap.copy(Bitmap.Config.ARGB_8888, true);
            rightBitmap = aRightBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        else {
            leftBitmap = Bitmap.createScaledBitmap(aLeftBitmap,
                    mModelDef.mInputWidth,
                    mModelDef.mInputHeight,
                    true);
            rightBitmap = Bitmap.createScaledBitmap(aRightBitmap,
                    mModelDef.mInputWidth,
                    mModelDef.mInputHeight,
                    true);
        }
        if (mNeuralNetwork == null) {
            return null;
        }
        // Load input tensors.
        writeBitmapToTensor(leftBitmap, mNetworkInputs.get( "0" ));
        writeBitmapToTensor(rightBitmap, mNetworkInputs.get( "1" ));
        // Execute the network.
        Map<String, FloatTensor> outputs;
        // Serialises execute calls on the shared network.
        synchronized (mNeuralNetwork) {
            outputs = mNeuralNetwork.execute(mNetworkInputs);
        }
        // Exactly one output tensor, the disparity map, is expected. Any other count aborts.
        if ( outputs.size() != 1 ) {
            throw new RuntimeException();
        }
        FloatTensor outputTensor = outputs.values().iterator().next();
        writeTensorToBitmap(outputTensor, mScratchBitmap);
        // A failed release is only logged, because the output has already been copied into the
        // bitmap.
        try {
            outputTensor.release();
        }
        catch (IllegalStateException e) {
            Log.w(TAG, e);
        }
	    // Returns a copy, so reusing the scratch bitmap on the next call leaves earlier results
	    // unchanged.
	    return mScratchBitmap.copy( Bitmap.Config.ARGB_8888,false);
    }

    private void writeBitmapToTensor( Bitmap aBitmap, FloatTensor aTensor ) {
        if (aBitmap.getWidth() == mModelDef.mInputWidth
            && aBitmap.getHeight() == mModelDef.mInputHeight) {
            // Use native code to populate a pre-allocated float array with RGB8888 bitmap data.
            BitmapConverter.convertBitmapToFloatArray(aBitmap, mScratchBufferInput);
        }
        else {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap( aBitmap,
                    mModelDef.mInputWidth,
                    mModelDef.mInputHeight,
                    true );
            BitmapConverter.convertBitmapToFloatArray(scaledBitmap, mScratchBufferInput);
            scaledBitmap.recycle();
        }
        // Write the resulting float array to the network input tensor.
        aTensor.write(mScratchBufferInput,
                0,
                mScratchBufferInput.length,
                new int[ 1 ]);
    }

    /**
     * Reads W×H floats, one per pixel. aBitmap must therefore be at model input size to fit
     * mScratchBufferOutput.
     */
    private void writeTensorToBitmap( FloatTensor aTensor, Bitmap aBitmap ) {
        // Copy the network output tensor to a pre-allocated float array.
        aTensor.read(mScratchBufferOutput,
                0,
                aBitmap.getWidth() * aBitmap.getHeight(),
                new int[ 1 ]);
        // Use native code to convert the result to an ARGB8888 bitmap.
        BitmapConverter.convertFloatArrayToBitmap(mScratchBufferOutput, aBitmap);
    }
}
