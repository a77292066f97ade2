/*
 * Callback a subscriber implements to receive GwUpdateEventModel events.
 */
package com.tuya.smart.android.device.event;

public interface GwUpdateEvent {
    void onEventMainThread(GwUpdateEventModel gwUpdateEventModel);
}
