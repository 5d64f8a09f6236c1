/*
 * Stand-in for Qualcomm's SNPE NeuralNetwork, written from the calls that Go4V makes. execute takes
 * the two 1×H×W×3 RGB inputs "0" (left) and "1" (right) and returns one 1×H×W×1 output: each
 * pixel's mean absolute difference between the left and right RGB values, in [0, 1].
 */
package com.qualcomm.qti.snpe;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NeuralNetwork {
    public enum Runtime {
        GPU,
    }

    private static final String LEFT_INPUT = "0";
    private static final String RIGHT_INPUT = "1";
    private final Map<String, int[]> mInputDimensions;

    NeuralNetwork(final Map<String, int[]> inputDimensions) {
        mInputDimensions = new HashMap<>(inputDimensions);
    }

    public FloatTensor createFloatTensor(final int... shape) {
        return new FloatTensor(shape);
    }

    /**
     * In this stub, execute returns the per-pixel mean absolute difference of the two inputs under
     * the fixed name "disparity", whereas SNPE's execute runs the loaded model.
     */
    public Map<String, FloatTensor> execute(final Map<String, FloatTensor> inputs) {
        final float[] left = input(inputs, LEFT_INPUT);
        final float[] right = input(inputs, RIGHT_INPUT);
        final int[] shape = mInputDimensions.get(LEFT_INPUT);
        final FloatTensor output = new FloatTensor(shape[0], shape[1], shape[2], 1);
        final float[] difference = new float[left.length / 3];
        for (int pixel = 0; pixel < difference.length; pixel++) {
            float sum = 0;
            for (int c = 0; c < 3; c++) {
                sum += Math.abs(left[pixel * 3 + c] - right[pixel * 3 + c]);
            }
            difference[pixel] = sum / 3;
        }
        output.write(difference, 0, difference.length);
        return Collections.singletonMap("disparity", output);
    }

    private float[] input(final Map<String, FloatTensor> inputs, final String name) {
        final FloatTensor tensor = inputs.get(name);
        if (tensor == null || !Arrays.equals(tensor.getShape(), mInputDimensions.get(name))) {
            throw new IllegalArgumentException("input " + name + " is missing or of another shape");
        }
        final float[] values = new float[tensor.getSize()];
        tensor.read(values, 0, values.length);
        return values;
    }
}
