package com.tuya.smart.android.network.util;

/**
 * Server time in seconds: the t of the last answer plus the time elapsed since, or the local time
 * before any answer.
 */
public class TimeStampManager {
    private static final TimeStampManager INSTANCE = new TimeStampManager();

    private long mServerTimeStamp;
    private long mReceivedNanos;

    public static TimeStampManager instance() {
        return INSTANCE;
    }

    public synchronized void setServerTimeStamp(long serverTimeStamp) {
        if (serverTimeStamp > 0) {
            mServerTimeStamp = serverTimeStamp;
            mReceivedNanos = System.nanoTime();
        }
    }

    public synchronized long getCurrentTimeStamp() {
        if (mServerTimeStamp == 0) {
            return System.currentTimeMillis() / 1000;
        }
        return mServerTimeStamp + (System.nanoTime() - mReceivedNanos) / 1000000000L;
    }
}
