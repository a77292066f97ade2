/*
 * Drives the launcher widget end to end under Robolectric. It starts the cloud server, the MQTT
 * broker and two GatewayStub instances, binds the gateway transfer service and starts the hardware
 * manager. Then it adds one widget, runs the ShortcutControlService the provider started, and
 * waits until DataManager holds rows. Finally it prints each grid row's name, switch state and
 * whether its icon was downloaded. The finally block stops the gateways, the broker and the cloud
 * server, so a failed wait still shuts them down.
 */
package com.tuya.luncherwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.tuya.luncherwidget.service.GridWidgetService;
import com.tuya.luncherwidget.service.ShortcutControlService;
import com.tuya.luncherwidget.utils.DataManager;
import com.tuya.smart.android.hardware.TuyaSmartHardwareManager;
import com.tuya.smart.android.hardware.service.GwTransferService;
import com.tuya.smart.security.device.MqttBroker;
import com.tuya.smart.security.hardware.enums.ActiveEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.cloud.CloudServer;
import stub.gateway.GatewayStub;

/**
 * The start: runs the cloud stand-in, the broker and two gateway stand-ins, then plays the launcher (and the
 * system under it) for one widget and prints the rows its grid shows. Run with `mvn test -Dtest=LauncherStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        CloudServer.start();
        MqttBroker.start();
        // The last argument gives the dp values per device id that each gateway reports; the hub
        // carries two devices and the switch gateway one.
        GatewayStub gateway = new GatewayStub("wf-switch-01", "3.1", ActiveEnum.ACTIVED.getType(), 0,
                "{'wf-switch-01':{'1':false}}").start(16666, 16668);
        GatewayStub hub = new GatewayStub("gw-hub-01", "3.3", ActiveEnum.ACTIVED.getType(), 0,
                "{'hub-plug-01':{'1':true,'2':12},'hub-plug-02':{'1':false}}").start(16666, 16668);
        try {
            // StencilApp, made by Robolectric from the manifest, has started the SDK; the system binds the
            // gateway service the SDK asked for.
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric only hands back a bound service whose binder was registered through its
            // shadow, so the binder is taken from onBind of a really created GwTransferService.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GwTransferService.class),
                    Robolectric.buildService(GwTransferService.class).create().get().onBind(null));
            // The binder is registered before start, so the binding the manager requests can reach
            // it.
            TuyaSmartHardwareManager.getInstance().start(app);

            AppWidgetManager manager = AppWidgetManager.getInstance(app);
            // Adding the widget calls the provider's onUpdate, which starts the control service.
            int widgetId = shadowOf(manager).createWidget(ShortcutWidgetProvider.class, R.layout.widget_shortcut);
            // Started-service intents are popped in order until the control service's, so the
            // service gets the provider's intent with its extra_id_list.
            Intent started = shadowOf(app).getNextStartedService();
            while (!ShortcutControlService.class.getName().equals(started.getComponent().getClassName())) {
                started = shadowOf(app).getNextStartedService();
            }
            // Flags 0 and start id 1; building with the captured intent makes onStartCommand see
            // the widget ids.
            Robolectric.buildService(ShortcutControlService.class, started).create().startCommand(0, 1);
            // The rows only land in DataManager through the provider's onReceive, so a false
            // result means no RECEIVE_DATA broadcast arrived and the run fails.
            if (!MqttBroker.await(() -> !DataManager.getInstance().getData().isEmpty())) {
                throw new AssertionError("no device list came");
            }

            // Same extra the provider puts on its adapter intent, so the factory serves this
            // widget's grid.
            Intent adapter = new Intent(app, GridWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            RemoteViewsService.RemoteViewsFactory grid = Robolectric.buildService(GridWidgetService.class).create().get().onGetViewFactory(adapter);
            // A row without a copied icon keeps the default drawable, so comparing intrinsic
            // widths tells it apart from a decoded bitmap; an icon exactly as wide would also read
            // as placeholder.
            int placeholder = app.getResources().getDrawable(R.drawable.ty_default_widget_devcie).getIntrinsicWidth();
            System.out.println("widget " + widgetId + ": " + grid.getCount() + " rows");
            for (int i = 0; i < grid.getCount(); i++) {
                // apply inflates the RemoteViews into a real view tree so its children can be
                // read.
                View row = grid.getViewAt(i).apply(app, new FrameLayout(app));
                // A visible mask marks a switched-off row.
                boolean off = row.findViewById(R.id.iv_item_mask).getVisibility() == View.VISIBLE;
                boolean icon = ((ImageView) row.findViewById(R.id.iv_widget_item)).getDrawable().getIntrinsicWidth() != placeholder;
                System.out.println("  " + ((TextView) row.findViewById(R.id.tv_widget_item)).getText()
                        + " | " + (off ? "off" : "on") + " | " + (icon ? "icon" : "placeholder"));
            }
        } finally {
            gateway.stop();
            hub.stop();
            MqttBroker.stop();
            CloudServer.stop();
        }
    }
}
