package com.tuya.smart.security.hardware.enums;

/**
 * Whether a gateway is activated, as HgwBean.getActive() gives it.
 */
public enum ActiveEnum {
    UNACTIVE(0),
    ACTIVED(1);

    private final int type;

    ActiveEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
