/*
 * A single shared instance links the app to GwTransferService and to LAN announcements. start
 * binds the service and opens the UDP socket once, and a daemon thread reads each announcement
 * from that socket. controlDevice and queryDp build JSON frames and send them through the bound
 * service. The service answers through mCallback, which posts gateway on and off events and
 * applies reported dps on the main thread. mService is the shared state behind all this: it is set
 * only after the callback registers, cleared on disconnect or close, and checked by start to
 * decide whether to bind again.
 */
package com.tuya.smart.android.hardware;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.GwWrapperBean;
import com.tuya.smart.android.device.bean.SandO;
import com.tuya.smart.android.hardware.event.HgwUpdateEventModel;
import com.tuya.smart.android.hardware.intranet.bean.HgwBean;
import com.tuya.smart.android.hardware.service.GwTransferService;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.security.device.TuyaSmartDeviceManager;
import com.tuya.smart.security.hardware.enums.ActiveEnum;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The SDK's side of the LAN: binds GwTransferService, hands it the activated gateways that announce
 * themselves over UDP (TUYA_GW_UDP_PORT), and turns what it reports into events and dp updates.
 */
public class TuyaSmartHardwareManager {

    private static final String TAG = "TuyaSmartHardwareManager";

    /**
     * Frame types the gateway takes: set dps, report dps.
     */
    private static final int TYPE_CONTROL = 7;
    private static final int TYPE_QUERY = 10;

    private static final TuyaSmartHardwareManager INSTANCE = new TuyaSmartHardwareManager();

    /**
     * Set only in start, to the application context; getAppId and closeService read it.
     */
    private Context mContext;

    /**
     * Written by start and the connection callbacks, read on other threads. Readers copy it to a
     * local once, so it cannot turn null between the check and the call.
     */
    private volatile ITransferServiceAidlInterface mService;

    /**
     * Opened at most once, in start, and read only by the listener thread; it stays null if
     * opening failed.
     */
    private DatagramSocket mSocket;

    public static TuyaSmartHardwareManager getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the service unless this application is bound to it already; the announcement socket
     * is opened once.
     */
    public synchronized void start(Context context) {
        Context app = context.getApplicationContext();
        // The same application with a live service needs nothing. A null mService, after a
        // disconnect, a close or a failed registration, makes this call bind again.
        if (app == mContext && mService != null) {
            return;
        }
        mContext = app;
        mService = null;
        Intent intent = new Intent("tuya.intent.action.tcp");
        intent.addCategory("tuya");
        app.bindService(TuyaUtil.getExplicitIntent(app, intent, GwTransferService.class.getName()), mConnection, Context.BIND_AUTO_CREATE);
        if (mSocket == null) {
            try {
                // A port value parseInt can't read, or one already in use, throws here. The error
                // is logged, mSocket stays null, and the next start tries again.
                mSocket = new DatagramSocket(Integer.parseInt(TuyaSdk.getMetaData("TUYA_GW_UDP_PORT")));
                Thread listener = new Thread(this::listen, TAG);
                listener.setDaemon(true);
                listener.start();
            } catch (IOException | RuntimeException e) {
                L.e(TAG, "announcements: " + e);
            }
        }
    }

    /**
     * Each announcement is an HgwBean in JSON.
     */
    private void listen() {
        // A datagram longer than 1024 bytes is cut to the buffer, so its JSON arrives cut short.
        // The parse error is then logged and the loop goes on.
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mSocket.receive(packet);
                HgwBean gw = JSONObject.parseObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), HgwBean.class);
                // Activated gateways go to the service and are dropped while it is unbound. Any
                // other gateway is posted at once as an online gateway update.
                if (gw.getActive() == ActiveEnum.ACTIVED.getType()) {
                    ITransferServiceAidlInterface service = mService;
                    if (service != null) {
                        service.addGw(gw);
                    }
                } else {
                    TuyaSdk.getEventBus().post(new HgwUpdateEventModel(gw, true));
                }
            } catch (IOException e) {
                // A failing receive, as when the socket closes, ends the thread; a parse or remote
                // error only skips that one packet.
                L.e(TAG, "announcements: " + e);
                return;
            } catch (RemoteException | RuntimeException e) {
                L.e(TAG, "announcement: " + e);
            }
        }
    }

    public void controlDevice(String gwId, String devId, Map<String, Object> dps, SandO sandO) {
        JSONObject control = new JSONObject();
        control.put("devId", devId);
        control.put("dps", dps);
        // s is read here, not advanced.
        control.put("s", sandO.getS());
        control.put("o", sandO.getO());
        // A group passes each member's own id; a member under a hub goes out through the hub's link.
        GwWrapperBean gw = TuyaSmartDevice.getInstance().getGw(gwId);
        control(gw == null ? gwId : gw.getGwId(), devId, TYPE_CONTROL, control.toJSONString());
    }

    public void queryDp(String gwId) {
        JSONObject query = new JSONObject();
        query.put("devId", gwId);
        // The gateway's own id fills both the target and the devId. For example, queryDp("g1")
        // sends {"devId":"g1"} as a query frame to g1.
        control(gwId, gwId, TYPE_QUERY, query.toJSONString());
    }

    private void control(String gwId, String devId, int type, String data) {
        ITransferServiceAidlInterface service = mService;
        try {
            // A missing service or a false return is only logged; the caller is not told.
            if (service == null || !service.control(gwId, null, devId, type, data)) {
                L.e(TAG, "not sent to " + gwId + ": " + data);
            }
        } catch (RemoteException e) {
            L.e(TAG, e.getMessage());
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ITransferServiceAidlInterface service = ITransferServiceAidlInterface.Stub.asInterface(binder);
            // No binder, no service.
            if (service == null) {
                return;
            }
            try {
                // Registering before publishing mService means commands go out only once replies
                // can come back. If registration throws, mService stays null and start binds
                // again.
                service.registerCallback(mCallback);
                mService = service;
            } catch (RemoteException e) {
                L.e(TAG, e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, control only logs, and start binds again.
            mService = null;
        }
    };

    private final ITransferAidlInterface.Stub mCallback = new ITransferAidlInterface.Stub() {
        @Override
        public void gwOn(HgwBean gw) {
            TuyaSdk.getEventBus().post(new HgwUpdateEventModel(gw, true));
        }

        @Override
        public void gwOff(HgwBean gw) {
            TuyaSdk.getEventBus().post(new HgwUpdateEventModel(gw, false));
        }

        /**
         * The dps change on the main thread, where the widget reads them.
         */
        @Override
        public void response(final String gwId, final String devId, int type, int seq, int code, final String data) {
            // A frame without dps, or one that failed its checksum, has no data.
            if (data != null) {
                // Dps are applied on the main thread and marked as not from the cloud.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        TuyaSmartDeviceManager.updateDpFromSource(gwId, devId, data, false);
                    }
                });
            }
        }

        /**
         * A 3.2+ gateway's frame: its payload is the report in JSON, with the devId and dps it carries.
         */
        @Override
        public void responseByBinary(String gwId, String devId, int type, int seq, int code, byte[] dataBinary) {
            if (dataBinary != null) {
                // OrderedField keeps the keys in frame order, so the dps text passed on lists them
                // as the device sent them.
                JSONObject result = JSONObject.parseObject(new String(dataBinary, StandardCharsets.UTF_8), Feature.OrderedField);
                response(gwId, result.getString("devId"), type, seq, code, result.getString("dps"));
            }
        }

        @Override
        public String getAppId() {
            return mContext.getPackageName();
        }

        @Override
        public void closeService() {
            // Cleared before unbinding so commands log as not sent at once, and a later start
            // binds again.
            mService = null;
            mContext.unbindService(mConnection);
        }
    };
}
