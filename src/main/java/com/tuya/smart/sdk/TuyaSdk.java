/*
 * Holds the SDK's process-wide state in statics: the application, the event bus and an optional
 * location. init must run before the rest of the SDK, which reads the application and bus from
 * here. getMetaData reads settings such as TUYA_API_URL from the app's manifest.
 */
package com.tuya.smart.sdk;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.hardware.TuyaSmartHardwareManager;
import com.tuya.smart.security.device.MqttModel;

import de.greenrobot.event.EventBus;

public class TuyaSdk {

    private static Application sApplication;
    private static EventBus sEventBus;
    private static Double sLatitude;
    private static Double sLongitude;

    /**
     * May run again with a new application: it gets a bus of its own, and the links re-bind.
     */
    public static void init(Application application) {
        sApplication = application;
        // A new bus on each call, so objects registered on an earlier bus are not moved to this
        // one.
        sEventBus = new EventBus();
        sEventBus.register(TuyaSmartDevice.getInstance());
        MqttModel.getInstance().connect();
        TuyaSmartHardwareManager.getInstance().start(application);
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static EventBus getEventBus() {
        return sEventBus;
    }

    /**
     * Null until setLatLon is called.
     */
    public static Double getLatitude() {
        return sLatitude;
    }

    public static Double getLongitude() {
        return sLongitude;
    }

    public static void setLatLon(Double latitude, Double longitude) {
        sLatitude = latitude;
        sLongitude = longitude;
    }

    /**
     * A manifest meta-data value as text, or null when absent.
     */
    public static String getMetaData(String name) {
        try {
            // Calling this before init fails on the null application.
            Bundle metaData = sApplication.getPackageManager().getApplicationInfo(sApplication.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(name);
            // Non-text values come back as text: an integer 1234 gives "1234", which TCPConnect
            // then parses as its port.
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
