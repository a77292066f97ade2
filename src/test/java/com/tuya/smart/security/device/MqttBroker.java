/*
 * Runs an in-memory broker for the device tests and tracks subscriptions through an intercept
 * handler, adding each topic filter to SUBSCRIBED on subscribe and removing it on unsubscribe.
 * start first stops any running server, and stop clears SUBSCRIBED, so after a restart the set
 * holds only newer subscriptions. await is the shared wait, letting the main looper run queued
 * work between checks.
 */
package com.tuya.smart.security.device;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Test helper: Moquette on 127.0.0.1:18830 (TUYA_MQTT_URL), noting the topics subscribed. */
public class MqttBroker {

    /**
     * Concurrent set, as broker callbacks write it while tests read it.
     */
    public static final Set<String> SUBSCRIBED = ConcurrentHashMap.newKeySet();
    private static Server sServer;

    public static void start() throws Exception {
        stop();
        Properties properties = new Properties();
        // Key/value pairs read two at a time below: websockets off, anonymous clients allowed, no
        // epoll, and writes flushed at once.
        String[] settings = {"host", "127.0.0.1", "port", "18830", "websocket_port", "disabled", "allow_anonymous", "true",
                "netty.epoll", "false", "immediate_buffer_flush", "true"};
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        sServer = new Server();
        sServer.startServer(new MemoryConfig(properties), Collections.singletonList(new AbstractInterceptHandler() {
            public String getID() {
                return "subscriptions";
            }

            public void onSubscribe(InterceptSubscribeMessage message) {
                SUBSCRIBED.add(message.getTopicFilter());
            }

            public void onUnsubscribe(InterceptUnsubscribeMessage message) {
                SUBSCRIBED.remove(message.getTopicFilter());
            }
        }));
    }

    public static void stop() {
        if (sServer != null) {
            sServer.stopServer();
            sServer = null;
        }
        // Cleared even when no server ran, so stale topics never survive a restart.
        SUBSCRIBED.clear();
    }

    /** Runs the main looper's posts until condition holds, for up to 5 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms; returns false after five seconds and leaves the assert to the
        // caller.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
