/*
 * Callback a subscriber implements to receive GwRelationUpdateEventModel events.
 */
package com.tuya.smart.android.device.event;

public interface GwRelationEvent {
    void onEventMainThread(GwRelationUpdateEventModel gwRelationUpdateEventModel);
}
