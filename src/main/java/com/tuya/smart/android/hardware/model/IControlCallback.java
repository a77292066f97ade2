/*
 * Outcome of one device control: onSuccess, or onError with a code such as "11001" and a message.
 */
package com.tuya.smart.android.hardware.model;

public interface IControlCallback {

    void onError(String code, String error);

    void onSuccess();
}
