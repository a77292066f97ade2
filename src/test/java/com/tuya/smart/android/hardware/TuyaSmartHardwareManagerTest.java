/*
 * Robolectric tests of the hardware manager against a cloud stub and LAN gateway stubs. setUp
 * builds GwTransferService in-process and has Robolectric hand its binder to any bindService call.
 * It then starts the manager, registers the test on the SDK's event bus and waits for a gateway
 * relation update. Every event lands in events through onEventMainThread. Tests start
 * GatewayStubs, send commands, then use await to poll events, stub dps or cloud state. tearDown
 * stops the stubs and waits until the SDK has dropped intranet control, so each test starts with
 * no LAN links.
 */
package com.tuya.smart.android.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.GwWrapperBean;
import com.tuya.smart.android.device.event.DeviceFindEventModel;
import com.tuya.smart.android.device.event.DpUpdateEventModel;
import com.tuya.smart.android.device.event.GwRelationUpdateEventModel;
import com.tuya.smart.android.device.event.GwUpdateEventModel;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.android.hardware.service.GwTransferService;
import com.tuya.smart.sdk.TuyaDevice;
import com.tuya.smart.sdk.TuyaGroup;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.security.device.model.GroupModel;
import com.tuya.smart.security.hardware.enums.ActiveEnum;
import com.tuya.smart.security.hardware.enums.GwModeEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stub.cloud.CloudServer;
import stub.gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class TuyaSmartHardwareManagerTest {

    /**
     * Written by the event bus and read by await's polling, so a copy-on-write list lets both work
     * at once.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private ServiceController<GwTransferService> controller;
    private GatewayStub gateway;
    private GatewayStub hub;

    /**
     * Takes Object, so every event the bus posts to this subscriber is recorded.
     */
    public void onEventMainThread(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
        // Clearing lat and lon lets followsTheGatewaysOnTheLan see the app's location arrive in
        // the cloud record.
        wifiInCloud().remove("lat");
        wifiInCloud().remove("lon");
        controller = Robolectric.buildService(GwTransferService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        // Any bindService call for GwTransferService now gets this in-process binder, so the
        // manager talks to the controller's service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GwTransferService.class), controller.get().onBind(null));
        TuyaSmartHardwareManager.getInstance().start(app);
        TuyaSdk.getEventBus().register(this);
        TuyaSmartDevice.getInstance().queryDevList();
        // Tests start gateways only after the device list has produced a gateway relation update.
        await(() -> events.stream().anyMatch(event -> event instanceof GwRelationUpdateEventModel));
    }

    @After
    public void tearDown() throws Exception {
        if (gateway != null) {
            gateway.stop();
            // Waits until the SDK has dropped the link before the next stub or test begins.
            await(() -> !wifi().isIntranetControl());
        }
        if (hub != null) {
            hub.stop();
            await(() -> !TuyaSmartDevice.getInstance().getGw("gw-hub-01").isIntranetControl());
        }
        // Clears the location that followsTheGatewaysOnTheLan sets.
        TuyaSdk.setLatLon(null, null);
        TuyaSdk.getEventBus().unregister(this);
        controller.destroy();
        CloudServer.stop();
    }

    @Test
    public void followsTheGatewaysOnTheLan() throws Exception {
        // Set before the gateway appears; the wait below expects lat 30.5 in the cloud's record of
        // the Wi-Fi gateway.
        TuyaSdk.setLatLon(30.5, 120.5);
        goOnline();
        await(() -> events.stream().anyMatch(event -> event instanceof GwUpdateEventModel)
                && Double.valueOf(30.5).equals(wifiInCloud().getDouble("lat")));
        gateway.stop();
        await(() -> !wifi().isIntranetControl());

        // An unactivated gateway in AP mode becomes the SDK's active model. The next one, with
        // mode 0, is reported only as a DeviceFindEventModel.
        gateway = new GatewayStub("gw-ap-01", "3.1", ActiveEnum.UNACTIVE.getType(), GwModeEnum.AP.getType(), "{}").start(16666, 0);
        await(() -> "gw-ap-01".equals(TuyaSmartDevice.getInstance().getActiveModel().getGwId()));
        gateway.stop();
        gateway = new GatewayStub("gw-ez-01", "3.1", ActiveEnum.UNACTIVE.getType(), 0, "{}").start(16666, 0);
        await(() -> events.stream().anyMatch(event -> event instanceof DeviceFindEventModel find && "gw-ez-01".equals(find.getHgwBean().getGwId())));
    }

    @Test
    public void controlsDevicesOnTheLan() throws Exception {
        goOnline();
        Callback callback = new Callback();
        TuyaDevice device = new TuyaDevice("wf-switch-01");
        // Passes only when the stub holds dp 1 false and the same value comes back as a local
        // report.
        device.publishDps("{\"1\":false}", callback);
        await(() -> Boolean.FALSE.equals(gateway.getDps("wf-switch-01").get("1")) && dpUpdate("wf-switch-01", "{\"1\":false}"));
        device.onDestroy();
        assertEquals("success", callback.result);
        TuyaDevice plug = new TuyaDevice("hub-plug-01");
        // The same callback is reused; this command goes through gw-hub-01, the 3.3 hub.
        plug.publishDps("{\"1\":true}", callback);
        await(() -> Boolean.TRUE.equals(hub.getDps("hub-plug-01").get("1")) && dpUpdate("hub-plug-01", "{\"1\":true}"));
        plug.onDestroy();
    }

    @Test
    public void controlsAGroupOnTheLanOrThroughTheCloud() throws Exception {
        GroupModel group = TuyaGroup.newGroupInstance(1001);
        Callback cloud = new Callback();
        // No gateway is on the LAN yet, so the command goes through the cloud stub, which records
        // dp 1 true on the Wi-Fi gateway's first device.
        group.publishDps("{\"1\":true}", cloud);
        await(() -> cloud.result != null);
        assertEquals("success", cloud.result);
        assertEquals(true, wifiInCloud().getJSONArray("devices").getJSONObject(0).getJSONObject("dps").get("1"));
        // publish reads the callback straight after the call, so each of these results arrives
        // synchronously: group 9 gives 1001, group 1002 gives 1002, and a non-boolean value gives
        // 11001.
        assertEquals("1001", publish(9L, "{\"1\":true}"));
        assertEquals("1002", publish(1002L, "{\"1\":true}"));
        assertEquals("11001", publish(1001L, "{\"1\":\"on\"}"));

        // Members of both gateways, the hub's two among them: each one's report comes back.
        List<String> members = Arrays.asList("wf-switch-01", "hub-plug-01", "hub-plug-02");
        TuyaSmartDevice.getInstance().getGroupBean(1001).setDevIds(members);
        goOnline();
        // Clears the reports from goOnline, so the wait below sees only reports that follow the
        // group commands.
        events.clear();
        // Sent false then true, so a final report of true from every member shows that the second
        // command reached each of them.
        assertEquals("success", publish(1001L, "{\"1\":false}"));
        assertEquals("success", publish(1001L, "{\"1\":true}"));
        await(() -> members.stream().allMatch(devId -> dpUpdate(devId, "{\"1\":true}")));
    }

    /**
     * A 3.1 Wi-Fi device and a 3.3 hub with two devices; each one's report on connecting differs from the cloud's.
     */
    private void goOnline() throws Exception {
        gateway = new GatewayStub("wf-switch-01", "3.1", ActiveEnum.ACTIVED.getType(), 0, "{'wf-switch-01':{'1':true}}").start(16666, 16668);
        hub = new GatewayStub("gw-hub-01", "3.3", ActiveEnum.ACTIVED.getType(), 0, "{'hub-plug-01':{'1':false},'hub-plug-02':{'1':true}}").start(16666, 16668);
        // Each device's first report has to be seen before any test goes on.
        await(() -> dpUpdate("wf-switch-01", "{\"1\":true}") && dpUpdate("hub-plug-01", "{\"1\":false}") && dpUpdate("hub-plug-02", "{\"1\":true}"));
    }

    private boolean dpUpdate(String devId, String dps) {
        // Cloud updates are skipped, and dps must match the string exactly, including key order
        // and quoting.
        return events.stream().anyMatch(event -> event instanceof DpUpdateEventModel update && !update.isFromCloud()
                && devId.equals(update.getDevId()) && dps.equals(update.getDps()));
    }

    private static String publish(long groupId, String dps) {
        Callback callback = new Callback();
        TuyaGroup.newGroupInstance(groupId).publishDps(dps, callback);
        // Not awaited, so this is null when the callback has not run yet.
        return callback.result;
    }

    private static GwWrapperBean wifi() {
        return TuyaSmartDevice.getInstance().getGw("wf-switch-01");
    }

    private static JSONObject wifiInCloud() {
        // The first gateway in the cloud stub's state, which these tests treat as the Wi-Fi
        // switch's.
        return CloudServer.state().getJSONArray("gws").getJSONObject(0);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 polls, 50 ms apart (about 5 s), idling the main looper each time so posted
        // events are delivered. The final assert fails the test on timeout.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static class Callback implements IControlCallback {
        /**
         * Volatile, because a callback can arrive on another thread while await reads it.
         */
        volatile String result;

        @Override
        public void onError(String code, String error) {
            result = code;
        }

        @Override
        public void onSuccess() {
            result = "success";
        }
    }
}
