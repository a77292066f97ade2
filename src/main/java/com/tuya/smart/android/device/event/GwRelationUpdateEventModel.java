/*
 * Immutable event carrying the isReport flag passed to DeviceEventSender.gwRelationUpdate.
 */
package com.tuya.smart.android.device.event;

public class GwRelationUpdateEventModel {
    private final boolean isReport;

    public GwRelationUpdateEventModel(boolean isReport) {
        this.isReport = isReport;
    }

    public boolean isReport() {
        return isReport;
    }
}
