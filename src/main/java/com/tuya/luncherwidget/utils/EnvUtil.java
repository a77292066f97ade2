/*
 * Reads the TUYA_ENV metadata value and maps it by name onto StencilApp.EnvConfig.
 */
package com.tuya.luncherwidget.utils;

import com.tuya.smart.sdk.TuyaSdk;
import com.tuyasmart.stencil.app.StencilApp;

public class EnvUtil {

    /**
     * The app's environment, the setting TUYA_ENV.
     */
    public static StencilApp.EnvConfig getEnv() {
        // valueOf throws IllegalArgumentException for a name that is no constant and
        // NullPointerException for a null value.
        return StencilApp.EnvConfig.valueOf(TuyaSdk.getMetaData("TUYA_ENV"));
    }
}
