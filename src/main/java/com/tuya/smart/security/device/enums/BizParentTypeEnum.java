package com.tuya.smart.security.device.enums;

/**
 * Kinds of parent and child in a relation record; the int type is what the cloud API takes.
 */
public enum BizParentTypeEnum {
    MESH(1),
    GROUP(2),
    ROOM(3),
    DEVICE(4);

    private final int type;

    BizParentTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
