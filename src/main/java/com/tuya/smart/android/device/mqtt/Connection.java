package com.tuya.smart.android.device.mqtt;

/**
 * The state of the MQTT link as the model and its callback last saw it.
 */
public class Connection {

    public enum ConnectionStatus {
        CONNECTED, DISCONNECTED
    }

    private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;

    public void changeConnectionStatus(ConnectionStatus connectionStatus) {
        status = connectionStatus;
    }

    public ConnectionStatus getConnectionStatus() {
        return status;
    }
}
