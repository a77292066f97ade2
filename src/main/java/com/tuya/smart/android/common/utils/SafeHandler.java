package com.tuya.smart.android.common.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler always bound to the main looper, whichever thread builds it.
 */
public class SafeHandler extends Handler {

    public SafeHandler() {
        super(Looper.getMainLooper());
    }

    public SafeHandler(Callback callback) {
        super(Looper.getMainLooper(), callback);
    }
}
