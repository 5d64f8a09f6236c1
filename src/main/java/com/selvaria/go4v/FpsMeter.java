package com.selvaria.go4v;

import android.util.Log;

import java.util.LinkedList;

/**
 * Estimates frames per second from the timestamps of the most recent logFrame calls, and logs the
 * rate every 120 calls, starting with the first.
 */
class FpsMeter {
    private static final String TAG = FpsMeter.class.getSimpleName();
    private static final int SLIDING_WINDOW_SIZE = 20;
    private final LinkedList<Long> mTimestamps = new LinkedList<>();
    private final Object mTimestampLock = new Object();
    private int mLogSkipCount;
    private String mLabel;

    FpsMeter(String label) {
        mLabel = label;
    }

    void logFrame() {
        synchronized (mTimestampLock) {
            // Remove any unneeded timestamps.
            while (mTimestamps.size() > SLIDING_WINDOW_SIZE) {
                mTimestamps.remove();
            }
            // Trimming runs before the add, so the list holds up to SLIDING_WINDOW_SIZE + 1 = 21
            // timestamps, which is 20 intervals.
            mTimestamps.add(System.currentTimeMillis());
        }
        // Calls 0, 120, 240 and so on log; the count is read and increased outside the lock.
        if (mLogSkipCount % 120 == 0) {
            Log.i(TAG, "Go4V '" + mLabel + "' fps: " + getFps());
        }
        mLogSkipCount++;
    }

    float getFps() {
        synchronized (mTimestampLock) {
            // With fewer than two timestamps there is no interval, so 0 is reported.
            if (mTimestamps.size() < 2) {
                return 0.f;
            }
            // Interval count over elapsed seconds. For example, 21 timestamps spanning 700 ms
            // give 20 / 0.7 = 28.6.
            float duration = (mTimestamps.getLast() - mTimestamps.getFirst()) / 1000.f;
            return (mTimestamps.size() - 1) / duration;
        }
    }
}
