/*
 * Robolectric tests of the launcher shortcut widget. An MQTT broker runs for the whole class, and
 * the cloud stub is started and stopped around each test. showWidget creates the widget, starts
 * the ShortcutControlService that the provider asked for, waits for its first data broadcast and
 * builds the grid factory into grid. rows, fillIn and tap all work on that grid, so showWidget
 * must run first in each test. Tests change the cloud stub's state or the SDK's cached devices,
 * then compare the rendered rows or the MQTT frames and cloud state that follow.
 */
package com.tuya.luncherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tuya.luncherwidget.service.GridWidgetService;
import com.tuya.luncherwidget.service.ShortcutControlService;
import com.tuya.luncherwidget.utils.Constant;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.event.DeviceEventSender;
import com.tuya.smart.android.device.mqtt.Connection;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.security.device.MqttBroker;
import com.tuya.smart.security.device.MqttModel;
import com.tuya.smart.security.device.TuyaSmartDeviceManager;
import com.tuya.smart.security.device.utils.PublishMapper;
import com.tuya.smart.android.common.utils.Base64;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import stub.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ShortcutWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by showWidget, so tearDown destroys the service only when a widget was shown.
     */
    private ServiceController<ShortcutControlService> service;
    /**
     * The factory that rows and fillIn read; it stays null until showWidget builds it.
     */
    private RemoteViewsService.RemoteViewsFactory grid;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Started once for the class, unlike the cloud stub, which setUp and tearDown restart for
        // each test.
        MqttBroker.start();
    }

    @AfterClass
    public static void stopBroker() {
        MqttBroker.stop();
    }

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        CloudServer.stop();
    }

    @Test
    public void listsOnlineSwitchesAndGroupsWithTheirIcons() throws Exception {
        // createTempFile followed by delete gives a unique path with no file behind it, so at
        // first the icon URL points at nothing.
        File icon = File.createTempFile("icon", ".png");
        icon.delete();
        // The first device of the first gateway in the cloud stub's live state; putting iconUrl
        // here changes what the stub serves.
        seedDevice(0, 0).put("iconUrl", icon.toURI().toString());
        assertEquals(Arrays.asList("Living lights off", "Desk lamp off", "Plug on"), showWidget());

        File written = new File(icon.getPath() + ".tmp");
        // The PNG is written beside the target and renamed into place, so the widget never reads a
        // half-written file. Its width of 7 is what rows() checks for.
        ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png", written);
        assertTrue(written.renameTo(icon));
        // Counted before asking, so the wait below needs two new broadcasts rather than old ones.
        int sent = dataBroadcasts();
        // Now the launcher's next ask copies the icon for both rows, each copy ending in a broadcast.
        rows();
        assertTrue(MqttBroker.await(() -> dataBroadcasts() >= sent + 2));
        assertEquals(Arrays.asList("Living lights off icon", "Desk lamp off icon", "Plug on"), rows());
    }

    @Test
    public void tapSendsTheCommandOfItsRow() throws Exception {
        // The SDK's own MQTT client must be connected before a tap, or the tap has no connection
        // to publish on.
        assertTrue(MqttBroker.await(() -> MqttModel.getInstance().getConnection().getConnectionStatus() == Connection.ConnectionStatus.CONNECTED));
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        // A separate Paho client on the broker URL from the app's metadata. Null persistence keeps
        // its state in memory only.
        MqttClient devices = new MqttClient(TuyaSdk.getMetaData("TUYA_MQTT_URL"), MqttClient.generateClientId(), null);
        devices.connect();
        // QoS 1 on every topic under TOPIC_IN; payloads are queued in the order they arrive.
        devices.subscribe(MqttModel.TOPIC_IN + "#", 1, (topic, message) -> frames.add(message.getPayload()));
        try {
            // The group's first member is no longer in the home: its row comes from the member that is.
            CloudServer.state().getJSONArray("groups").getJSONObject(0).getJSONArray("devIds").add(0, "removed-01");
            assertEquals(Arrays.asList("Living lights off", "Desk lamp off", "Plug on"), showWidget());
            // An id that isn't listed (hub-plug-02, on a 2.2 gateway) sends nothing; the first
            // frame is the Desk lamp's, from its 2.1 gateway.
            tap(new Intent().putExtra("extra_data_click_command", "{\"id\":\"hub-plug-02\",\"openSwitch\":true}"));
            // Another app's broadcast of the lamp's command is not taken: it would be a second frame.
            PackageInfo other = new PackageInfo();
            // Installing the package lets createPackageContext return that app's context, so the
            // broadcast below comes from another package while carrying the lamp's real extras.
            other.packageName = "com.example.other";
            shadowOf(app.getPackageManager()).installPackage(other);
            app.createPackageContext("com.example.other", 0).sendBroadcast(new Intent(Constant.WIDGET_ACTION_REQUEST_OPERATE).putExtras(fillIn(1)));
            // Delivers that broadcast before the real tap. If it were taken, it would show up as
            // an extra frame, which the isEmpty check at the end rules out.
            ShadowLooper.idleMainLooper();
            // Row 1 is the Desk lamp, shown off, so its command turns it on.
            tap(fillIn(1));
            // A 2.1 frame: version, signature, then the encrypted command that turns the lamp on.
            byte[] frame = frames.poll(5, TimeUnit.SECONDS);
            // Everything from offset 35 to the end is Base64 text. It is decoded and run back
            // through the same aes helper in DECRYPT_MODE with the 16-character key.
            String command = new String(PublishMapper.aes(Cipher.DECRYPT_MODE, Base64.decodeBase64(Arrays.copyOfRange(frame, 35, frame.length)), "a1b2c3d4e5f6a7b8"));
            // The decrypted command is the failure message, so a failing run shows what arrived.
            assertTrue(command, new String(frame, 0, 3).equals("2.1") && command.contains("\"dps\":{\"1\":true}"));

            // Row 0 is the group. Its command changes dp 1 of the seeded device in the cloud
            // stub's state, and no frame reaches the broker.
            tap(fillIn(0));
            assertTrue(MqttBroker.await(() -> Boolean.TRUE.equals(seedDevice(0, 0).getJSONObject("dps").get("1"))));
            assertTrue(frames.isEmpty());
        } finally {
            // Paho's close needs the client disconnected first, so these two calls stay in this
            // order.
            devices.disconnect();
            devices.close();
        }
    }

    @Test
    public void followsDpReportsAndGatewayUpdates() throws Exception {
        // Only builds the grid; these rows are not checked.
        showWidget();
        int sent = dataBroadcasts();
        // The hub plug reports dp 1 false, which has to produce a fresh data broadcast and show
        // Plug as off.
        TuyaSmartDeviceManager.updateDpFromSource("gw-hub-01", "hub-plug-01", "{\"1\":false}", false);
        ShadowLooper.idleMainLooper();
        assertTrue(dataBroadcasts() > sent);
        assertEquals(Arrays.asList("Living lights off", "Desk lamp off", "Plug off"), rows());

        // A repeat of the same value and a non-boolean value must both leave the broadcast count
        // alone. The cached dp stays false, so "on" was not stored.
        int changed = dataBroadcasts();
        TuyaSmartDeviceManager.updateDpFromSource("gw-hub-01", "hub-plug-01", "{\"1\":false}", false);
        TuyaSmartDeviceManager.updateDpFromSource("gw-hub-01", "hub-plug-01", "{\"1\":\"on\"}", false);
        ShadowLooper.idleMainLooper();
        assertEquals(changed, dataBroadcasts());
        assertEquals(false, TuyaSmartDevice.getInstance().getDps("gw-hub-01", "hub-plug-01").get("1"));

        // Taking wf-switch-01 offline removes the Desk lamp row. With hub-plug-01 offline as well,
        // the group row goes too and the grid is empty.
        setOffline("wf-switch-01");
        assertEquals(Arrays.asList("Living lights off", "Plug off"), rows());
        setOffline("hub-plug-01");
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void listsDevicesOfProductionGatewaysOnlyOnline() throws Exception {
        // With TUYA_ENV set to PREVIEW before the widget is shown, only Living lights is listed.
        setEnv("PREVIEW");
        assertEquals(Arrays.asList("Living lights off"), showWidget());
        // After the hub's gwType and the switch's runtimeEnv change, one gateway update for the
        // hub brings both other rows back.
        TuyaSmartDevice.getInstance().getGw("gw-hub-01").getGwBean().setGwType("v");
        TuyaSmartDevice.getInstance().getGw("wf-switch-01").getGwBean().setRuntimeEnv("test");
        DeviceEventSender.gwUpdate("gw-hub-01", false, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Living lights off", "Desk lamp off", "Plug on"), rows());
        setEnv("ONLINE");
    }

    /**
     * The launcher adds the widget and runs the service the provider starts, then reads the grid.
     */
    private List<String> showWidget() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Creating the widget makes the provider start ShortcutControlService; startedService then
        // finds that start among the app's started services.
        int widgetId = shadowOf(manager).createWidget(ShortcutWidgetProvider.class, R.layout.widget_shortcut);
        // Flags 0 and start id 1, as a first start would have.
        service = Robolectric.buildService(ShortcutControlService.class, startedService()).create().startCommand(0, 1);
        // The grid is built only after the service's first data broadcast, so it is built from
        // data the service has sent.
        assertTrue(MqttBroker.await(() -> dataBroadcasts() > 0));
        Intent adapter = new Intent(app, GridWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // onGetViewFactory is called directly instead of through binding; the adapter intent
        // carries the widget id.
        grid = Robolectric.buildService(GridWidgetService.class).create().get().onGetViewFactory(adapter);
        return rows();
    }

    /**
     * Each row as "name on|off", with " icon" once the device's own icon shows.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // apply inflates the RemoteViews into a real view under a throwaway parent.
            View row = grid.getViewAt(i).apply(app, new FrameLayout(app));
            // A visible mask marks the device as off.
            boolean off = row.findViewById(R.id.iv_item_mask).getVisibility() == View.VISIBLE;
            // Only the 7-pixel PNG written by the first test has this width, so a match means the
            // device's own icon is showing.
            boolean icon = ((ImageView) row.findViewById(R.id.iv_widget_item)).getDrawable().getIntrinsicWidth() == 7;
            rows.add(((TextView) row.findViewById(R.id.tv_widget_item)).getText() + (off ? " off" : " on") + (icon ? " icon" : ""));
        }
        return rows;
    }

    /**
     * The fill-in intent the grid gives the row.
     */
    private Intent fillIn(int position) throws Exception {
        // Reflection on the factory's private generateClickCommandIntent, so renaming that method
        // breaks this test at run time rather than at compile time.
        Method fillIn = grid.getClass().getDeclaredMethod("generateClickCommandIntent", int.class);
        fillIn.setAccessible(true);
        return (Intent) fillIn.invoke(grid, position);
    }

    /**
     * Sends the click template with a fill-in intent, as the launcher does on a tap.
     */
    private void tap(Intent fillIn) throws Exception {
        // FLAG_NO_CREATE returns only the template the widget already registered, or null if none
        // exists, in which case send throws. send merges the fill-in into the template before
        // broadcasting.
        PendingIntent.getBroadcast(app, 0, new Intent(Constant.WIDGET_ACTION_REQUEST_OPERATE), PendingIntent.FLAG_NO_CREATE).send(app, 0, fillIn);
        ShadowLooper.idleMainLooper();
    }

    private static void setOffline(String devId) {
        TuyaSmartDevice.getInstance().getDev(devId, devId).getDeviceBean().setIsOnline(false);
        DeviceEventSender.gwUpdate(TuyaSmartDevice.getInstance().getGw(devId).getGwId(), false, 2);
        // Runs the queued work so the widget has reacted before the caller reads rows.
        ShadowLooper.idleMainLooper();
    }

    private Intent startedService() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(ShortcutControlService.class.getName()));
        return intent;
    }

    private int dataBroadcasts() {
        int count = 0;
        // Counts every data broadcast since the test began, so callers compare against an earlier
        // count rather than a fixed number.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += Constant.WIDGET_ACTION_RECEIVE_DATA.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private static JSONObject seedDevice(int gw, int device) {
        return CloudServer.state().getJSONArray("gws").getJSONObject(gw).getJSONArray("devices").getJSONObject(device);
    }

    private void setEnv(String env) {
        // Edits the installed package's metaData bundle in place.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("TUYA_ENV", env);
    }
}
