/*
 * Drives the SDK's MQTT and cloud-control code under Robolectric against the local Moquette broker
 * and the stub cloud server, with a second paho client playing the device side. That client
 * subscribes to every TOPIC_IN topic and queues each payload in sent. Tests take frames with
 * next() and decode them with read(), while report() turns a frame built by CloudControlModel
 * around onto the TOPIC_OUT topic so the SDK handles it as an incoming report. The test class is
 * itself the result callback, device listener and event subscriber, so every answer is appended to
 * heard and compared after await() has pumped the main looper. Broker and server run for the whole
 * class; each test opens and closes its own device client.
 */
package com.tuya.smart.security.device;

import static com.tuya.smart.security.device.MqttBroker.SUBSCRIBED;
import static com.tuya.smart.security.device.MqttBroker.await;
import static com.tuya.smart.security.device.MqttModel.TOPIC_IN;
import static com.tuya.smart.security.device.MqttModel.TOPIC_OUT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.tuya.smart.android.common.utils.Base64;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.SandO;
import com.tuya.smart.sdk.TuyaDevice;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.BlueMeshBean;
import com.tuya.smart.sdk.bean.BlueMeshSubDevBean;
import com.tuya.smart.security.device.mesh.TuyaBlueMeshCacheManager;
import com.tuya.smart.security.device.model.BlueMeshModel;
import com.tuya.smart.security.device.model.CloudControlModel;
import com.tuya.smart.security.device.utils.PublishMapper;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudMqttTest implements IResultCallback, IDevListener {

    /**
     * Local key used to build every frame that read() decodes and the key of every mesh cacheMesh
     * caches; read() can decrypt only frames made with it.
     */
    private static final String KEY = "0123456789abcdef";
    private final Application app = RuntimeEnvironment.getApplication();
    private final CloudControlModel cloud = new CloudControlModel(app);
    private final BlueMeshModel mesh = new BlueMeshModel(app, new SafeHandler());
    /**
     * Every answer lands here in arrival order: "ok" for success, the code for errors, the dp
     * string for dp updates and the object for bus events. It is a concurrent list because the
     * polling test thread reads it while callbacks add to it.
     */
    private final CopyOnWriteArrayList<Object> heard = new CopyOnWriteArrayList<>();
    /**
     * Filled by the device client's message callback and drained one payload at a time by next().
     */
    private final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
    /**
     * Opened in setUp and closed in tearDown, so each test gets its own device-side client.
     */
    private MqttClient device;

    @BeforeClass
    public static void start() throws Exception {
        // Started once for the class; the one test that stops the broker starts it again before it
        // ends.
        MqttBroker.start();
        CloudServer.start();
    }

    @AfterClass
    public static void stop() {
        MqttBroker.stop();
        CloudServer.stop();
    }

    // the SDK's start connects
    @Before
    public void setUp() throws Exception {
        // Setup fails if the SDK's own connection is not CONNECTED within await's five seconds, so
        // no test runs before the link is up.
        assertTrue(await(() -> MqttModel.getInstance().getConnection().getConnectionStatus().name().equals("CONNECTED")));
        // Same host and port that MqttBroker listens on; null persistence keeps no message store
        // for this client.
        device = new MqttClient("tcp://127.0.0.1:18830", MqttClient.generateClientId(), null);
        device.connect();
        // The # wildcard under TOPIC_IN catches frames the SDK sends to any device id, at QoS 1.
        device.subscribe(TOPIC_IN + "#", 1, (topic, message) -> sent.add(message.getPayload()));
    }

    @After
    public void tearDown() throws Exception {
        // Zero quiesce time and a 100 ms timeout keep the disconnect short, also after a test has
        // stopped the broker; close(true) then frees the client.
        device.disconnectForcibly(0, 100);
        device.close(true);
    }

    @Test
    public void linkSubscribesAndComesBackThroughTheAlarm() throws Exception {
        // Robolectric shadow that lets the test fire scheduled alarms by hand.
        var alarms = shadowOf(app.getSystemService(AlarmManager.class));
        MqttModel model = MqttModel.getInstance();
        // Loading the home from the stub server gives the SDK gw-hub-01, whose out topic is
        // checked below.
        TuyaSmartDevice.getInstance().queryDevList();
        // Each alarm fires once; with the link up, each firing sets the next one.
        for (int i = 0; i < 3; i++) {
            // An alarm must already be scheduled here; await lets the firing's posted work run
            // before checking that the next one is set.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            assertTrue(await(() -> alarms.peekNextScheduledAlarm() != null));
        }
        assertTrue(await(() -> SUBSCRIBED.contains(TOPIC_OUT + "gw-hub-01")));
        // Removing the gateway must unsubscribe its topic while the link itself stays up, as the
        // next assert checks.
        cloud.remove("gw-hub-01");
        assertTrue(await(() -> !SUBSCRIBED.contains(TOPIC_OUT + "gw-hub-01")));
        assertEquals("CONNECTED", model.getConnection().getConnectionStatus().name());
        // Stopping the broker also clears SUBSCRIBED, so the final check passes only on a new
        // subscription; the stub server's log must show type_mqtt_offline before the link is
        // expected DISCONNECTED with the connecting flag false.
        MqttBroker.stop();
        assertTrue(await(() -> CloudServer.state().getString("logs").contains("type_mqtt_offline")));
        assertEquals("DISCONNECTED false", model.getConnection().getConnectionStatus().name() + " " + model.getConnectting().get());
        MqttBroker.start();
        // With the broker back, one alarm firing must be enough to reconnect and subscribe
        // gw-hub-01 again.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertTrue(await(() -> SUBSCRIBED.contains(TOPIC_OUT + "gw-hub-01")));
    }

    @Test
    public void gatewayControlFramesGiveTheDpsBack() throws Exception {
        // Four versions are sent, but only three frames are read, for 2.0, 2.1 and 2.2 in that
        // order, and heard must reach exactly three "ok" answers.
        for (String pv : new String[]{"1.0", "2.0", "2.1", "2.2"}) {
            cloud.control("gw1", "dev1", pv, KEY, JSON.parseObject("{'1':true}"), new SandO(), this);
        }
        var frame = JSON.parseObject(new String(next()));
        // A 2.0 frame is JSON whose data field is Base64 ciphertext, decrypted with the same aes
        // mode read() uses; its payload names both the gateway and the sub-device.
        byte[] data = PublishMapper.aes(2, Base64.decodeBase64(frame.getString("data").getBytes()), KEY);
        assertEquals("2.0 {\"devId\":\"dev1\",\"dps\":{\"1\":true},\"gwId\":\"gw1\"}", frame.getString("pv") + " " + new String(data));
        // The 2.1 and 2.2 frames carry protocol 5 with the gateway as devId and no gwId; this 2.2
        // frame's counter byte reads 0.
        assertEquals("2.1 0 5 {\"devId\":\"gw1\",\"dps\":{\"1\":true}}", read(next()));
        assertEquals("2.2 0 5 {\"devId\":\"gw1\",\"dps\":{\"1\":true}}", read(next()));
        assertTrue(await(() -> heard.toString().equals("[ok, ok, ok]")));
    }

    @Test
    public void gatewayReportsReachTheDeviceListenerWhenSigned() throws Exception {
        TuyaSmartDevice.getInstance().queryDevList();
        assertTrue(await(() -> SUBSCRIBED.contains(TOPIC_OUT + "wf-switch-01")));
        // With the test as the device listener, accepted reports reach heard through onDpUpdate.
        new TuyaDevice("wf-switch-01").registerDevListener(this);
        for (String pv : new String[]{"2.1", "2.2"}) {
            // Each report goes out first with byte 4 flipped and then untouched; only the
            // untouched ones, true for 2.1 and false for 2.2, may reach onDpUpdate.
            for (int forged = 1; forged >= 0; forged--) {
                report("wf-switch-01", pv, "a1b2c3d4e5f6a7b8", 5, "{'dps':{'1':" + pv.equals("2.1") + "}}", forged);
            }
        }
        assertTrue(await(() -> heard.toString().equals("[{\"1\":true}, {\"1\":false}]")));
    }

    @Test
    public void meshReportsBecomeMeshEvents() throws Exception {
        // A cached mesh with pv 2.2 and a 2.2 relay; subscribeAll must find it in the cache
        // without a device-list query.
        cacheMesh("m-r", "2.2", "2.2");
        MqttModel.getInstance().subscribeAll();
        assertTrue(await(() -> SUBSCRIBED.contains(TOPIC_OUT + "m-r")));
        TuyaSdk.getEventBus().register(this);
        // Protocols 5, 25 and 29 each give one event (a dp report, an online/offline list, raw
        // data); the last report repeats protocol 25 in a 2.2 frame.
        report("m-r", "2.1", KEY, 5, "{'cid':'0001','devId':'b1','ctype':2,'dps':{'1':true}}", 0);
        report("m-r", "2.1", KEY, 25, "{'online':['b1'],'offline':['b2']}", 0);
        report("m-r", "2.1", KEY, 29, "{'raw':'AQI='}", 0);
        report("m-r", "2.2", KEY, 25, "{'online':[],'offline':['b1']}", 0);
        assertTrue(await(() -> heard.size() == 4));
        TuyaSdk.getEventBus().unregister(this);
        // Each event gains the meshId, and the dp map arrives as a JSON string; double quotes are
        // turned into single ones so the expected text needs less escaping.
        assertEquals("[{'cid':'0001','ctype':2,'devId':'b1','dps':'{\\'1\\':true}','meshId':'m-r'},{'meshId':'m-r','offline':['b2'],'online':['b1']},"
                + "{'meshId':'m-r','raw':'AQI='},{'meshId':'m-r','offline':['b1'],'online':[]}]", JSON.toJSONString(heard).replace('"', '\''));
    }

    @Test
    public void homeMeshesAreSubscribedReportAndAreControlled() throws Exception {
        // Adds a second mesh to the stub server's home before the query, with KEY as local key and
        // a wifi relay at pv 2.1, next to the server's own mesh-01.
        CloudServer.state().getJSONArray("meshes").add(JSON.parseObject("{'meshId':'mesh-02','localKey':'" + KEY + "','pv':'2.1','subDevs':"
                + "[{'devId':'attic-bulb','moduleMap':{'bluetooth':{'isOnline':true},'wifi':{'isOnline':true,'pv':'2.1'}}}]}"));
        TuyaSmartDevice.getInstance().queryDevList();
        assertTrue(await(() -> SUBSCRIBED.containsAll(Arrays.asList(TOPIC_OUT + "mesh-01", TOPIC_OUT + "mesh-02"))));
        TuyaSdk.getEventBus().register(this);
        // mesh-01's report is built with a local key other than KEY.
        report("mesh-01", "2.1", "9a8b7c6d5e4f3a2b", 5, "{'cid':'0001','devId':'mesh-bulb-01','dps':{'1':false}}", 0);
        report("mesh-02", "2.1", KEY, 5, "{'cid':'0003','devId':'attic-bulb','dps':{'1':true}}", 0);
        assertTrue(await(() -> heard.size() == 2));
        TuyaSdk.getEventBus().unregister(this);
        // The pattern also checks the order: the mesh-01 event must come before the mesh-02 one.
        assertTrue(JSON.toJSONString(heard).matches(".*\"meshId\":\"mesh-01\".*\"meshId\":\"mesh-02\".*"));
        for (String meshId : new String[]{"mesh-01", "mesh-02"}) {
            // publishDps below works on cached sub-devices; with a null callback, the loop waits
            // on the cache itself.
            mesh.getSubDevList(meshId, null);
            assertTrue(await(() -> TuyaBlueMeshCacheManager.getSubDevListInstance().getBlueMeshSubDevList(meshId) != null));
        }
        mesh.publishDps("mesh-01", "mesh-bulb-01", "{\"1\":true}", 0, this);
        // Only the pv prefix is checked, as read() decrypts with KEY alone.
        assertEquals("2.2", new String(next(), 0, 3));
        mesh.publishDps("mesh-02", "attic-bulb", "{\"1\":false}", 0, this);
        // mesh-02's relay has wifi pv 2.1, so a 2.1 frame goes out with the target devId as cid.
        assertEquals("2.1 0 5 {\"cid\":\"attic-bulb\",\"ctype\":0,\"dps\":{\"1\":false}}", read(next()));
    }

    // SandO too: s (bytes 7-8) counts the 2.2 frames of each mesh
    @Test
    public void meshControlSendsFramesWithThePvTheCodePicks() throws Exception {
        // Both meshes have pv 2.1 and b1 as a 2.2 relay; per the checks below, device calls go out
        // as 2.2 while multicast keeps the mesh's 2.1.
        cacheMesh("m-c", "2.1", "2.2");
        cacheMesh("m-c2", "2.1", "2.2");
        mesh.publishDps("m-c", "b1", "{\"1\":true}", 3, this);
        // First 2.2 frame of m-c, so the counter read from byte 8 is 1.
        assertEquals("2.2 1 5 {\"cid\":\"b1\",\"ctype\":3,\"dps\":{\"1\":true}}", read(next()));
        mesh.multicastDps("m-c", "8001", "{\"1\":false}", 0, this);
        assertEquals("2.1 0 5 {\"cid\":\"8001\",\"ctype\":0,\"dps\":{\"1\":false}}", read(next()));
        mesh.getDataByDpIds("m-c2", "b1", Arrays.asList(1, 2), this);
        // m-c2 keeps its own counter, so this is 1 again.
        assertEquals("2.2 1 24 {\"devId\":\"b1\",\"dpId\":[1,2]}", read(next()));
        mesh.publishRawData("m-c", new byte[]{1, 2}, this);
        // Second 2.2 frame of m-c gives 2; the 2.1 multicast frame in between was not counted.
        assertEquals("2.2 2 28 {\"raw\":\"AQI=\"}", read(next()));
    }

    @Test
    public void meshControlErrors() {
        // e has no wifi relay, v's relay has pv 2.0, and n holds only a meshId.
        cacheMesh("e", "2.1", null);
        cacheMesh("v", "2.1", "2.0");
        TuyaBlueMeshCacheManager.getMeshInstance().addBlueMeah(JSON.parseObject("{'meshId':'n'}", BlueMeshBean.class));
        // Codes in call order: unknown mesh 13003, unknown sub-device b9 13003, offline b2 13002,
        // mesh n 13001, multicast on e 13002, text that is not dps on v 13004 twice, raw data on v
        // 13005.
        mesh.publishDps("none", "b1", "{}", 0, this);
        mesh.publishDps("e", "b9", "{}", 0, this);
        mesh.getDataByDpIds("e", "b2", Arrays.asList(1), this);
        mesh.publishRawData("n", new byte[]{1}, this);
        mesh.multicastDps("e", "8001", "{}", 0, this);
        mesh.publishDps("v", "b1", "not dps", 0, this);
        mesh.multicastDps("v", "8001", "not dps", 0, this);
        mesh.publishRawData("v", new byte[]{1}, this);
        assertEquals("[13003, 13003, 13002, 13001, 13002, 13004, 13004, 13005]", heard.toString());
    }

    /**
     * EventBus subscriber, registered only around the mesh reports.
     */
    public void onEvent(Object event) {
        heard.add(event);
    }

    /**
     * Only the code is kept, which meshControlErrors compares.
     */
    public void onError(String code, String error) {
        heard.add(code);
    }

    public void onSuccess() {
        heard.add("ok");
    }

    public void onDpUpdate(String devId, String dpStr) {
        heard.add(dpStr);
    }

    /**
     * Listener callbacks that no test checks.
     */
    public void onRemoved(String devId) {
    }

    public void onStatusChanged(String devId, boolean online) {
    }

    public void onNetworkStatusChanged(String devId, boolean status) {
    }

    public void onDevInfoUpdate(String devId) {
    }

    /**
     * Returns null after five seconds without a frame, so a caller such as read() fails right
     * there.
     */
    private byte[] next() throws Exception {
        return sent.poll(5, TimeUnit.SECONDS);
    }

    /** A device's frame (CloudControlModel's) on id's "out" topic; byte 4 ^ forged. */
    private void report(String id, String pv, String localKey, int protocol, String data, int forged) throws Exception {
        // The SDK's own encoder builds the frame and publishes it to id's in topic, where the
        // device client picks it up; no callback is given.
        cloud.controlBlueMesh(id, pv, localKey, JSON.parseObject(data), protocol, null);
        byte[] frame = next();
        // forged 1 flips the lowest bit of byte 4; 0 leaves the frame as built.
        frame[4] ^= forged;
        // Republished on the out topic, at QoS 1 and not retained, so the SDK receives it as the
        // device's report.
        device.publish(TOPIC_OUT + id, frame, 1, false);
    }

    private static String read(byte[] frame) {
        // Byte 2 is the last pv character, so '2' means 2.2 and any other value is read as 2.1.
        boolean is22 = frame[2] == '2';
        // A 2.2 frame carries raw ciphertext from byte 11, while a 2.1 frame carries Base64 text
        // from byte 35.
        byte[] encrypted = is22 ? Arrays.copyOfRange(frame, 11, frame.length) : Base64.decodeBase64(Arrays.copyOfRange(frame, 35, frame.length));
        var message = JSON.parseObject(new String(PublishMapper.aes(2, encrypted, KEY)));
        // Gives "pv counter protocol data", e.g. "2.2 1 5 {...}", with byte 8 as counter for 2.2
        // and 0 otherwise; MapSortField keeps the key order stable.
        return new String(frame, 0, 3) + " " + (is22 ? frame[8] : 0) + " " + message.get("protocol") + " "
                + JSON.toJSONString(message.get("data"), SerializerFeature.MapSortField);
    }

    /** b1 online (a relay if it has a wifi pv), b2 offline. */
    private static void cacheMesh(String meshId, String pv, String relayPv) {
        TuyaBlueMeshCacheManager.getMeshInstance().addBlueMeah(JSON.parseObject("{'meshId':'" + meshId + "','localKey':'" + KEY + "','pv':'" + pv + "'}", BlueMeshBean.class));
        // With relayPv null, b1's wifi reads isOnline false and pv as the text "null", the case
        // meshControlErrors uses for e.
        TuyaBlueMeshCacheManager.getSubDevInstance().buildBlueMeshSubDev(meshId, new ArrayList<>(JSON.parseArray("[{'devId':'b1','moduleMap':{'bluetooth':{'isOnline':true},"
                + "'wifi':{'isOnline':" + (relayPv != null) + ",'pv':'" + relayPv + "'}}},{'devId':'b2','moduleMap':{'bluetooth':{'isOnline':false}}}]", BlueMeshSubDevBean.class)));
    }
}
