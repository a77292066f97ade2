package com.tuya.smart.security.hardware.enums;

/**
 * The pairing mode of an unactivated gateway, as HgwBean.getMode() gives it.
 */
public enum GwModeEnum {
    AP(1);

    private final int type;

    GwModeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
