/*
 * Stand-in for Qualcomm's SNPE FloatTensor, written from the calls that Go4V makes: a row-major
 * array of floats of a given shape. Coordinates, when given, name the element where a write or a
 * read starts.
 */
package com.qualcomm.qti.snpe;

public class FloatTensor {
    private final int[] mShape;
    private final float[] mValues;
    private boolean mReleased;

    FloatTensor(final int... shape) {
        mShape = shape.clone();
        int size = 1;
        for (final int dimension : shape) {
            size *= dimension;
        }
        mValues = new float[size];
    }

    int[] getShape() {
        return mShape.clone();
    }

    int getSize() {
        return mValues.length;
    }

    public void write(final float[] source, final int offset, final int length,
            final int... coordinates) {
        System.arraycopy(source, offset, mValues, start(coordinates), length);
    }

    public void read(final float[] destination, final int offset, final int length,
            final int... coordinates) {
        System.arraycopy(mValues, start(coordinates), destination, offset, length);
    }

    public void release() {
        if (mReleased) {
            throw new IllegalStateException("tensor already released");
        }
        mReleased = true;
    }

    /** The flat index of the element at the given leading coordinates. */
    private int start(final int[] coordinates) {
        if (mReleased) {
            throw new IllegalStateException("tensor released");
        }
        int index = 0;
        for (int axis = 0; axis < mShape.length; axis++) {
            index = index * mShape[axis] + (axis < coordinates.length ? coordinates[axis] : 0);
        }
        return index;
    }
}
