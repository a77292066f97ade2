package com.tuya.luncherwidget.bean;

/**
 * A tap on a grid row: the row's id and the switch state asked for.
 */
public class ShortcutCommandBean {
    private String id;
    private boolean openSwitch;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isOpenSwitch() {
        return openSwitch;
    }

    public void setOpenSwitch(boolean openSwitch) {
        this.openSwitch = openSwitch;
    }
}
