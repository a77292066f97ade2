package unnamed;

import com.tuya.smart.sdk.TuyaSdk;
import com.tuyasmart.stencil.app.StencilApp;

public class zg {

    /**
     * The app's environment, the setting TUYA_ENV.
     */
    public static StencilApp.EnvConfig d() {
        return StencilApp.EnvConfig.valueOf(TuyaSdk.getMetaData("TUYA_ENV"));
    }
}
