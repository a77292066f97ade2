/*
 * Fieldless event; subscribers react only to its type being posted.
 */
package com.tuya.smart.android.device.event;

public class GroupDeviceListChangedEventModel {
}
