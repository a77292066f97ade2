/*
 * Immutable event for one gateway, with its share flag and operation range. isShare is a boxed
 * Boolean, so it may be null and needs a check before unboxing.
 */
package com.tuya.smart.android.device.event;

public class GwUpdateEventModel {
    private final String gwId;
    private final Boolean isShare;
    private final int operationRange;

    public GwUpdateEventModel(String gwId, Boolean isShare, int operationRange) {
        this.gwId = gwId;
        this.isShare = isShare;
        this.operationRange = operationRange;
    }

    public String getGwId() {
        return gwId;
    }

    public Boolean getIsShare() {
        return isShare;
    }

    public int getOperationRange() {
        return operationRange;
    }
}
