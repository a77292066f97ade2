/*
 * Keeps the running Application in a static context field and initialises the SDK once the process
 * is created.
 */
package com.tuyasmart.stencil.app;

import android.app.Application;
import android.content.Context;

import com.tuya.smart.sdk.TuyaSdk;

public class StencilApp extends Application {

    public static Context context;

    public enum EnvConfig {
        ONLINE, PREVIEW
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        TuyaSdk.init(this);
    }
}
