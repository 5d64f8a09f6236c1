/*
 * Stand-in for Qualcomm's SNPE runtime, which no registry serves: written from the calls that
 * Go4V makes (ModelDef), not from the runtime itself. It reads the model stream it is given and
 * builds a NeuralNetwork for the declared inputs; see NeuralNetwork for what it computes.
 */
package com.qualcomm.qti.snpe;

import android.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class SNPE {
    private SNPE() {
    }

    public static class NeuralNetworkBuilder {
        private final Map<String, int[]> mInputDimensions = new HashMap<>();
        private byte[] mModel;

        public NeuralNetworkBuilder(final Application application) {
        }

        /**
         * This stub ignores the arguments of setDebugEnabled and setRuntimeOrder, as well as the
         * application, whereas SNPE's builder applies them.
         */
        public NeuralNetworkBuilder setDebugEnabled(final boolean enabled) {
            return this;
        }

        public NeuralNetworkBuilder setRuntimeOrder(final NeuralNetwork.Runtime[] runtimes) {
            return this;
        }

        public NeuralNetworkBuilder setInputDimensions(final Map<String, int[]> dimensions) {
            mInputDimensions.putAll(dimensions);
            return this;
        }

        /** Reads size bytes of the model; a shorter stream is an error. */
        public NeuralNetworkBuilder setModel(final InputStream model, final int size)
                throws IOException {
            final byte[] bytes = model.readNBytes(size);
            if (size <= 0 || bytes.length != size) {
                throw new IOException("model stream ended after " + bytes.length + " of " + size
                        + " bytes");
            }
            mModel = bytes;
            return this;
        }

        /**
         * This stub only checks that model bytes were read, while SNPE builds the network from the
         * model itself.
         */
        public NeuralNetwork build() {
            if (mModel == null || mInputDimensions.isEmpty()) {
                throw new IllegalStateException("a model and input dimensions are required");
            }
            return new NeuralNetwork(mInputDimensions);
        }
    }
}
