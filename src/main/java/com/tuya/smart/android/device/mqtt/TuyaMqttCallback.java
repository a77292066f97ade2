/*
 * Bridges Paho MQTT client events to the app. Incoming messages go to DeviceEventSender. A lost
 * connection updates MqttModel's state and sends the failure trace to the log server. Delivery
 * completions are only logged.
 */
package com.tuya.smart.android.device.mqtt;

import android.content.Context;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.NetworkUtil;
import com.tuya.smart.android.device.event.DeviceEventSender;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.security.device.MqttModel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class TuyaMqttCallback implements MqttCallback {

    public static final String TAG = "TuyaMqttCallback";
    
    private Context context;

    private MqttModel mMqttModel;

    public TuyaMqttCallback(Context context, MqttModel mqttModel) {
        this.context = context;
        mMqttModel = mqttModel;
    }

    @Override
    public void connectionLost(Throwable cause) {
        if (cause == null) {
            L.d(TAG, "connectionLost");
        }
        // A lost connection is acted on only once initConnect is set. The status is marked
        // DISCONNECTED and the connecting flag cleared before the model is told through
        // onConnectionLost.
        if (mMqttModel.getInitConnect().get()) {
            mMqttModel.getConnection().changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
            mMqttModel.getConnectting().set(false);
            mMqttModel.onConnectionLost();
            logReport(cause);
        }
    }

    public void logReport(Throwable throwable) {
        // Each throwable in the cause chain is printed in turn into one string, so a null cause
        // gives an empty report.
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        while (throwable != null) {
            throwable.printStackTrace(printWriter);
            throwable = throwable.getCause();
        }
        printWriter.close();
        // The report is sent only while the network is available; otherwise it is dropped.
        if (NetworkUtil.isNetworkAvailable(TuyaSdk.getApplication())) {
            L.logToServer("type_mqtt_offline", writer.toString());
        }

    }

    @Override
    public void messageArrived(String topic, final MqttMessage message) throws Exception {
        if (L.getLogStatus()) {
            // The payload is decoded with the platform default charset, and only when logging is
            // on.
            L.d(TAG, "messageArrived : " + new String(message.getPayload()));
        }
        DeviceEventSender.mqttArrived(topic, message);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        L.d(TAG, "deliveryComplete");
    }
}
