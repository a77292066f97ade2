/*
 * Lifecycle contract of the models: whoever owns a model calls onDestroy when it is done with it.
 */
package com.tuya.smart.android.mvp.model;

public interface IModel {
    void onDestroy();
}
