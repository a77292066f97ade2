/*
 * IControlCallback offered in the sdk.api package; it adds no methods.
 */
package com.tuya.smart.sdk.api;

import com.tuya.smart.android.hardware.model.IControlCallback;

public interface IResultCallback extends IControlCallback {
}
