/*
 * Action and permission strings that tie the provider, the control service and DataManager
 * together; sender and receiver must use identical text.
 */
package com.tuya.luncherwidget.utils;

public class Constant {
    public static final String WIDGET_ACTION_REQUEST_DATA = "com.tuya.luncherwidget.action.REQUEST_DATA";
    public static final String WIDGET_ACTION_REQUEST_OPERATE = "com.tuya.luncherwidget.action.REQUEST_OPERATE";
    /**
     * DataManager sends this after each icon copy completes.
     */
    public static final String WIDGET_ACTION_ICON_DOWNLOAD_OVER = "com.tuya.luncherwidget.action.ICON_DOWNLOAD_OVER";
    public static final String WIDGET_ACTION_RECEIVE_DATA = "com.tuya.luncherwidget.action.RECEIVE_DATA";
    public static final String WIDGET_PERMISSION = "com.tuya.luncherwidget.permission.WIDGET_CONTROL";
}
