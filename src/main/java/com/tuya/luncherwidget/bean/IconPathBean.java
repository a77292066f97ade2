package com.tuya.luncherwidget.bean;

/**
 * A row icon's file in the app's cache and how far its copy has come.
 */
public class IconPathBean {

    public enum STATUS {
        LOADING, DONE
    }

    private final String path;
    private volatile STATUS status = STATUS.LOADING;

    public IconPathBean(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }
}
