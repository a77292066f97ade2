/*
 * Keeps one MQTT client for the process and drives its lifecycle. connect() marks the link as
 * wanted and queues doConnect on the single worker. doConnect creates the client once, connects
 * with a clean session, sets the keep-alive alarm and subscribes the out topics of the cached
 * gateways and meshes. A failed connect marks the connection DISCONNECTED and asks the same alarm
 * to retry after RECONNECT_DELAY. Connect, subscribe, publish and unsubscribe all run on the one
 * executor, so they never overlap and run in the order they were queued.
 */
package com.tuya.smart.security.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.GwWrapperBean;
import com.tuya.smart.android.device.mqtt.Connection;
import com.tuya.smart.android.device.mqtt.KeepAliveAlarm;
import com.tuya.smart.android.device.mqtt.TuyaMqttCallback;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.bean.BlueMeshBean;
import com.tuya.smart.security.device.mesh.TuyaBlueMeshCacheManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's one MQTT link. Commands go to a device's "in" topic and its reports are read from its
 * "out" topic, so the app never hears its own commands. Blocking MQTT calls run on one worker
 * thread; publish outcomes reach the callback on the main thread.
 */
public class MqttModel {

    private static final String TAG = "MqttModel";
    public static final String TOPIC_IN = "in/";
    public static final String TOPIC_OUT = "out/";
    /**
     * Passed to the alarm after a failed connect. It is shorter than KEEP_ALIVE_INTERVAL, so a
     * retry comes sooner than the routine alarm.
     */
    private static final long RECONNECT_DELAY = 5000;
    private static final long KEEP_ALIVE_INTERVAL = 60000;
    /**
     * Used for every subscription and every publish.
     */
    private static final int QOS = 1;

    private static final MqttModel INSTANCE = new MqttModel();

    /**
     * The single thread runs the blocking paho calls off the caller's thread, one at a time, in
     * queue order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set on every connect() and never cleared here. Others read it through getInitConnect.
     */
    private final AtomicBoolean mInitConnect = new AtomicBoolean(false);
    /**
     * True from the moment a connect is queued until doConnect ends either way. This lets only one
     * connect wait in the queue.
     */
    private final AtomicBoolean mConnectting = new AtomicBoolean(false);
    private final Connection mConnection = new Connection();
    /**
     * Volatile because doConnect writes it on the worker while connect() reads it on the caller's
     * thread.
     */
    private volatile MqttClient mClient;
    /**
     * Read and replaced under the synchronized startKeepAliveAlarm, which is called from both the
     * caller's thread and the worker.
     */
    private KeepAliveAlarm mKeepAliveAlarm;
    private Context mAlarmContext;

    public static MqttModel getInstance() {
        return INSTANCE;
    }

    public AtomicBoolean getInitConnect() {
        return mInitConnect;
    }

    public AtomicBoolean getConnectting() {
        return mConnectting;
    }

    public Connection getConnection() {
        return mConnection;
    }

    /**
     * Connects on the worker thread. A connected client, or a connect already under way, is left
     * as it is; a connected client only sets the next alarm.
     */
    public void connect() {
        // Set before the early returns, so every call counts as wanting a connection.
        mInitConnect.set(true);
        final Context context = TuyaSdk.getApplication();
        // When already connected, the only work left is to set the next alarm.
        if (mClient != null && mClient.isConnected()) {
            startKeepAliveAlarm(context);
            return;
        }
        // Of two quick calls, the first flips false to true and queues a connect; the second sees
        // true and returns without queuing.
        if (!mConnectting.compareAndSet(false, true)) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doConnect(context);
            }
        });
    }

    private void doConnect(Context context) {
        try {
            // Created once and then reused on every retry, so the client id stays the same for the
            // life of the process.
            if (mClient == null) {
                mClient = new MqttClient(TuyaSdk.getMetaData("TUYA_MQTT_URL"), MqttClient.generateClientId(), new MemoryPersistence());
            }
            mClient.setCallback(new TuyaMqttCallback(context, this));
            MqttConnectOptions options = new MqttConnectOptions();
            // With a clean session the broker keeps no subscriptions, which is why subscribe runs
            // after every successful connect.
            options.setCleanSession(true);
            mClient.connect(options);
            L.d(TAG, "connected");
            startKeepAliveAlarm(context);
            subscribe(topicIds());
            mConnection.changeConnectionStatus(Connection.ConnectionStatus.CONNECTED);
            // Cleared only after subscribing, so a connect() call made meanwhile does not queue a
            // second attempt.
            mConnectting.set(false);
        } catch (MqttException e) {
            L.e(TAG, "connect failed: " + e);
            mConnection.changeConnectionStatus(Connection.ConnectionStatus.DISCONNECTED);
            mConnectting.set(false);
            // The alarm must exist first: onConnectionLost does nothing while mKeepAliveAlarm is
            // null, so this order makes even the first failure schedule a retry.
            startKeepAliveAlarm(context);
            onConnectionLost();
        }
    }

    /**
     * One alarm per application context; a new context (a new application) gets a new alarm. Each
     * alarm fires once, so the same context sets the next one.
     */
    private synchronized void startKeepAliveAlarm(Context context) {
        // Contexts are compared by identity.
        if (mKeepAliveAlarm != null && mAlarmContext == context) {
            mKeepAliveAlarm.schedule(KEEP_ALIVE_INTERVAL);
            return;
        }
        if (mKeepAliveAlarm != null) {
            // Stopped so the old context's alarm does not keep firing beside the new one.
            mKeepAliveAlarm.stop();
        }
        mAlarmContext = context;
        mKeepAliveAlarm = new KeepAliveAlarm(context, this);
        mKeepAliveAlarm.start();
    }

    public void onConnectionLost() {
        if (mKeepAliveAlarm != null) {
            mKeepAliveAlarm.schedule(RECONNECT_DELAY);
        }
    }

    /**
     * Subscribes the "out" topics of every cached gateway and mesh.
     */
    public void subscribeAll() {
        // The ids are read at call time on the caller's thread. If the client is not connected
        // when the task runs, subscribe drops them, and the next connect subscribes all cached ids
        // instead.
        final List<String> ids = topicIds();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                subscribe(ids);
            }
        });
    }

    /**
     * Gateway ids come first, then mesh ids, and duplicates are kept. Both kinds become "out/"
     * plus the id.
     */
    private List<String> topicIds() {
        List<String> ids = new ArrayList<>();
        List<GwWrapperBean> gwList = TuyaSmartDevice.getInstance().getGwList();
        if (gwList != null) {
            for (GwWrapperBean gw : gwList) {
                ids.add(gw.getGwId());
            }
        }
        List<BlueMeshBean> meshList = TuyaBlueMeshCacheManager.getMeshInstance().getBlueMeshList();
        if (meshList != null) {
            for (BlueMeshBean mesh : meshList) {
                ids.add(mesh.getMeshId());
            }
        }
        return ids;
    }

    private void subscribe(List<String> ids) {
        // Returns with nothing done on an empty list or a missing or disconnected client; nothing
        // is retried.
        if (mClient == null || !mClient.isConnected() || ids.isEmpty()) {
            return;
        }
        String[] topics = new String[ids.size()];
        int[] qos = new int[ids.size()];
        for (int i = 0; i < topics.length; i++) {
            topics[i] = TOPIC_OUT + ids.get(i);
            qos[i] = QOS;
        }
        try {
            mClient.subscribe(topics, qos);
        } catch (MqttException e) {
            // A failed subscribe is only logged; the connection status is left unchanged.
            L.e(TAG, "subscribe failed: " + e);
        }
    }

    public void publish(String topicId, String message, IControlCallback callback) {
        // getBytes() here uses the platform's default charset.
        publish(topicId, message.getBytes(), callback);
    }

    public void publish(final String topicId, final byte[] message, final IControlCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a missing client is reported here. A client that exists but is
                    // disconnected is left for paho's publish to reject.
                    if (mClient == null) {
                        throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
                    }
                    // Not retained, so the broker keeps no copy for devices that subscribe later.
                    mClient.publish(TOPIC_IN + topicId, message, QOS, false);
                    postResult(callback, null);
                } catch (MqttException e) {
                    postResult(callback, e);
                }
            }
        });
    }

    private void postResult(final IControlCallback callback, final MqttException e) {
        // A null callback makes publishing fire-and-forget.
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (e == null) {
                    callback.onSuccess();
                } else {
                    // The error code is the paho reason code written as decimal text.
                    callback.onError(String.valueOf(e.getReasonCode()), e.getMessage());
                }
            }
        });
    }

    public void unSubscribleDev(String topicId) {
        unSubscribleDevs(new String[]{topicId});
    }

    public void unSubscribleDevs(String[] topicIds) {
        // The topic names are built on the caller's thread before queuing, so topicIds must not be
        // null.
        final String[] topics = new String[topicIds.length];
        for (int i = 0; i < topics.length; i++) {
            topics[i] = TOPIC_OUT + topicIds[i];
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Skipped while disconnected. The next connect subscribes from topicIds()
                    // again, so an id still in the caches is subscribed again.
                    if (mClient != null && mClient.isConnected()) {
                        mClient.unsubscribe(topics);
                    }
                } catch (MqttException e) {
                    L.e(TAG, "unsubscribe failed: " + e);
                }
            }
        });
    }
}
