/*
 * Background service that keeps a list of switchable devices and groups for the launcher widget
 * and sends switch commands for it. It listens for three broadcasts sent under
 * Constant.WIDGET_PERMISSION and for Tuya gateway events. Data requests store the widget id list
 * and call queryDevList, while gateway events rebuild the list with updateData and broadcast it
 * with notifyDataList. Each rebuild destroys and recreates the cached device and group handles. It
 * registers a dp listener on each device, so reported switch changes update the list and are
 * broadcast again. Operate requests look up the stored item by id and publish its stored switch
 * dps to the device or group.
 */
package com.tuya.luncherwidget.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.tuya.luncherwidget.bean.ShortcutCommandBean;
import com.tuya.luncherwidget.bean.WidgetDataBean;
import com.tuya.luncherwidget.bean.WidgetItemBean;
import com.tuya.luncherwidget.utils.Constant;
import com.tuya.luncherwidget.utils.EnvUtil;
import com.tuya.luncherwidget.utils.GroupUtil;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.bean.GwBean;
import com.tuya.smart.android.device.bean.GwWrapperBean;
import com.tuya.smart.android.device.event.GwRelationEvent;
import com.tuya.smart.android.device.event.GwRelationUpdateEventModel;
import com.tuya.smart.android.device.event.GwUpdateEvent;
import com.tuya.smart.android.device.event.GwUpdateEventModel;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.sdk.TuyaDevice;
import com.tuya.smart.sdk.TuyaGroup;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuyasmart.stencil.app.StencilApp;
import com.tuyasmart.stencil.bean.DeviceOperateBean;
import com.tuyasmart.stencil.bean.GroupCache;

import java.util.ArrayList;
import java.util.List;

public class ShortcutControlService extends Service implements GwRelationEvent, GwUpdateEvent {

    private static final String TAG = "SCService huohuo";

    /**
     * Device and group handles built in updateData only for the items added to sWidgetData.
     * clearCache destroys and empties both lists.
     */
    private List<TuyaDevice> sTuyaDeviceListCache = new ArrayList<>();
    private List<GroupCache> sTuyaGroupListCache = new ArrayList<>();
    /**
     * Switchable items shown in the widget, with groups first and then devices. Each id is the
     * device id, or the group id as a string.
     */
    private List<WidgetDataBean> sWidgetData = new ArrayList<>();

    /**
     * Widget ids from the last data request, echoed back in every data broadcast. This can still
     * be null if no request has arrived.
     */
    private int[] sIdList;

    private BroadcastReceiver mControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "onReceive action:" + action);

            // REQUEST_DATA only records the ids and asks for the device list; the item list is
            // rebuilt elsewhere. ICON_DOWNLOAD_OVER broadcasts the current list again unchanged,
            // so the widget can redraw its icons.
            if (Constant.WIDGET_ACTION_REQUEST_DATA.equals(action)) {
                sIdList = intent.getIntArrayExtra("extra_id_list");
                TuyaUser.getDeviceInstance().queryDevList();
            } else if (Constant.WIDGET_ACTION_REQUEST_OPERATE.equals(action)) {
                operateDeal(intent);
            } else if (Constant.WIDGET_ACTION_ICON_DOWNLOAD_OVER.equals(action)) {
                notifyDataList(StencilApp.context, sIdList);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand..." + intent);
        // A null intent skips the query and leaves sIdList unchanged.
        if (null != intent) {
            sIdList = intent.getIntArrayExtra("extra_id_list");
            TuyaUser.getDeviceInstance().queryDevList();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e(TAG, "onLowMemory...");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e(TAG, "onTrimMemory...  " + level);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("huohuo", "service onCreate");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.WIDGET_ACTION_REQUEST_DATA);
        intentFilter.addAction(Constant.WIDGET_ACTION_REQUEST_OPERATE);
        intentFilter.addAction(Constant.WIDGET_ACTION_ICON_DOWNLOAD_OVER);
        // Only senders holding Constant.WIDGET_PERMISSION can reach the receiver.
        registerReceiver(mControlReceiver, intentFilter, Constant.WIDGET_PERMISSION, null);
        // Registering here makes the onEventMainThread handlers receive gateway events; onDestroy
        // unregisters.
        TuyaSdk.getEventBus().register(this);
        Log.e(TAG, "onCreate...");

        // Fresco is initialized here and shut down in onDestroy, so its lifetime matches the
        // service.
        Fresco.initialize(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("huohuo", "service onDestroy");
        unregisterReceiver(mControlReceiver);
        TuyaSdk.getEventBus().unregister(this);
        // Destroys every cached device and group handle before Fresco is shut down.
        clearCache();
        Fresco.shutDown();
    }

    /**
     * Only dp updates are acted on; removal, status, network and info callbacks do nothing.
     */
    IDevListener mTuyaDeviceListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            pauseDpStatus(devId, dpStr);
        }

        @Override
        public void onRemoved(String devId) {
        }

        @Override
        public void onStatusChanged(String devId, boolean online) {
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean status) {
        }

        @Override
        public void onDevInfoUpdate(String devId) {
        }
    };

    /**
     * One callback is shared by every publish. Results are only logged, so a failed command never
     * changes the item list.
     */
    IControlCallback mIControlCallback = new IControlCallback() {
        @Override
        public void onError(String code, String error) {
            Log.d(TAG, "switchOperate mIControlCallback ... error " + code + " " + error);
        }

        @Override
        public void onSuccess() {
            Log.d(TAG, "switchOperate send...onSuccess...");
        }
    };

    @Override
    public void onEventMainThread(GwRelationUpdateEventModel gwRelationUpdateEventModel) {
        // Both gateway events do a full rebuild, then broadcast to the widgets in sIdList.
        updateData();
        notifyDataList(StencilApp.context, sIdList);
    }

    @Override
    public void onEventMainThread(GwUpdateEventModel gwUpdateEventModel) {
        updateData();
        notifyDataList(StencilApp.context, sIdList);
    }

    /**
     * Parses the command JSON, finds the stored item by its id and publishes that item's stored
     * switch dps. A groupId of -1 marks a device item, and any other value marks a group. The dps
     * come from the stored DpOperateBean, not from the command. Empty commands and unknown ids are
     * only logged.
     */
    private void operateDeal(Intent intent) {
        String commandJson = intent.getStringExtra("extra_data_click_command");

        if (!TextUtils.isEmpty(commandJson)) {
            ShortcutCommandBean commandBean = JSONObject.parseObject(commandJson, ShortcutCommandBean.class);
            WidgetDataBean bean = findDataBean(commandBean.getId());
            if (null != bean) {
                long groupId = bean.getDpOperateBean().getGroupId();
                String devId = bean.getDpOperateBean().getDevId();
                if (groupId == -1) {
                    Log.d(TAG, "operateDeal as a device.." + commandBean);
                    dpOperate(devId, bean.getDpOperateBean().getDps());
                } else {
                    Log.d(TAG, "operateDeal as a group.." + commandBean);
                    dpGroupOperate(groupId, bean.getDpOperateBean().getDps());
                }
            } else {
                Log.e(TAG, "can not found data." + sWidgetData.size());
            }
        } else {
            Log.e(TAG, "none command.");
        }
    }

    /**
     * Linear search that returns the first item with the given id, or null.
     */
    private WidgetDataBean findDataBean(String id) {
        WidgetDataBean resultBean = null;
        for (WidgetDataBean bean : sWidgetData) {
            if (bean.getId().equals(id)) {
                resultBean = bean;
                break;
            }
        }

        return resultBean;
    }

    /**
     * Publishes only when the group is cached (matched only if opDps is non-empty), the SDK still
     * lists it, it has at least one device and GroupUtil.isOnline passes. Any other case returns,
     * sometimes after a log.
     */
    private void dpGroupOperate(long groupId, String opDps) {
        if (!sTuyaGroupListCache.isEmpty()) {
            GroupCache curGroup = null;
            for (GroupCache tuyaGroup : sTuyaGroupListCache) {
                if (tuyaGroup.getId() == groupId) {
                    if (!TextUtils.isEmpty(opDps)) {
                        curGroup = tuyaGroup;
                        break;
                    }
                }
            }
            if (null == curGroup) return;


            // Find the group bean to check that it has devices and one of them is online
            List<GroupBean> groupBeanList = TuyaUser.getDeviceInstance().getGroupList();
            GroupBean reqGroup = null;
            // There is no break, so if several groups share the id the last one is used.
            for (GroupBean groupBean : groupBeanList) {
                if (groupBean.getId() == groupId) {
                    reqGroup = groupBean;
                }
            }
            if (reqGroup != null) {
                List<String> devIds = reqGroup.getDevIds();
                if (devIds == null || devIds.size() < 1) {
                    Log.e(TAG, "none device in group.");
                    return;
                }

                if (!GroupUtil.isOnline(reqGroup)) {
                    Log.e(TAG, "none device online in group.");
                    return;
                }

                curGroup.getiTuyaGroup().publishDps(opDps, mIControlCallback);
            }


        }


    }

    /**
     * Publishes only for a cached device with non-empty dps and a known gateway. The gateway test
     * is the exact negation of the one in dataFilter: it sends when the gateway type is "v", the
     * environment is ONLINE, or the gateway's runtime env is not "prod".
     */
    private void dpOperate(String devId, String dps) {
        if (!sTuyaDeviceListCache.isEmpty()) {
            TuyaDevice curDevDevice = null;
            for (TuyaDevice tuyaDevice : sTuyaDeviceListCache) {
                if (tuyaDevice.getDevId().equals(devId)) {
                    if (!TextUtils.isEmpty(dps)) {
                        curDevDevice = tuyaDevice;
                        break;
                    }
                }
            }
            if (null == curDevDevice) return;

            GwWrapperBean gwWrapperBean = TuyaSmartDevice.getInstance().getGw(devId);
            if (gwWrapperBean != null) {
                GwBean selectedGwBean = gwWrapperBean.getGwBean();
                StencilApp.EnvConfig env = EnvUtil.getEnv();
                if (TextUtils.equals("v", selectedGwBean.getGwType()) || StencilApp.EnvConfig.ONLINE.equals(env) || !"prod".equals(selectedGwBean.getRuntimeEnv())) {
                    curDevDevice.publishDps(dps, mIControlCallback);
                }

            }
        }
    }

    /**
     * Rebuilds everything from the SDK lists. Old handles are destroyed first, then online groups
     * and online devices go through dataFilter. A handle is created only for the items it
     * accepted. Groups are added before devices, so they appear first in the widget.
     */
    private void updateData() {
        clearCache();
        sWidgetData.clear();

        List<GroupBean> groupBeanList = TuyaUser.getDeviceInstance().getGroupList();
        if (groupBeanList != null) {
            for (GroupBean groupBean : groupBeanList) {
                // A group row uses the group's first device for switch detection and for its icon.
                if (GroupUtil.isOnline(groupBean)) {
                    DeviceBean firstDeviceBean = GroupUtil.getFirstDevice(groupBean);
                    if (dataFilter(firstDeviceBean, groupBean.getId(), sWidgetData)) {
                        GroupCache tuyaGroup = new GroupCache(TuyaGroup.newGroupInstance(groupBean.getId()), groupBean.getId());
                        sTuyaGroupListCache.add(tuyaGroup);
                    }
                }
            }
        } else {
            Log.d(TAG, "updateData none group ");
        }

        List<DeviceBean> deviceBeanList = TuyaUser.getDeviceInstance().getDevList();
        if (deviceBeanList != null) {
            for (DeviceBean deviceBean : deviceBeanList) {
                if (!deviceBean.getIsOnline()) {
                    continue;
                }
                if (dataFilter(deviceBean, -1L, sWidgetData)) {
                    TuyaDevice tuyaDevice = new TuyaDevice(deviceBean.getDevId());
                    // Each device handle gets the dp listener, which feeds pauseDpStatus.
                    tuyaDevice.registerDevListener(mTuyaDeviceListener);
                    sTuyaDeviceListCache.add(tuyaDevice);
                }
            }
        } else {
            Log.d(TAG, "updateData none device ");
        }
    }

    /**
     * Turns each stored item into a WidgetItemBean with id, icon URL, switch state and name. It
     * broadcasts them as a JSON array together with the widget ids, so the receiver gets a full
     * replacement list.
     */
    private void notifyDataList(Context contexts, int[] idList) {
        List<WidgetItemBean> itemBeanList = new ArrayList<>();
        for (WidgetDataBean bean : sWidgetData) {
            WidgetItemBean itemBean = new WidgetItemBean();
            itemBean.setId(bean.getId());
            itemBean.setIconUrl(bean.getIconUrl());
            itemBean.setSwitchOn(bean.isSwitchOn());
            itemBean.setName(bean.getName());
            itemBeanList.add(itemBean);
        }

        Log.d(TAG, "itemBeanList " + itemBeanList.size() + " send sendBroadcast..." + JSONArray.toJSONString(itemBeanList));
        Intent actionIntent = new Intent(Constant.WIDGET_ACTION_RECEIVE_DATA);
        actionIntent.putExtra("extra_data_devices", JSONArray.toJSONString(itemBeanList));
        actionIntent.putExtra("extra_id_list", idList);
        contexts.sendBroadcast(actionIntent);
    }


    /**
     * Appends a WidgetDataBean and returns true only for items with a switch dp. A device (groupId
     * -1) is rejected when it has no gateway. It is also rejected when its gateway is not type
     * "v", the environment is not ONLINE and the runtime env is "prod". A group row takes the
     * group's name (empty if the SDK has no bean), the device's icon and the group id as its id.
     * The switch state is the inverse of isDeviceClose.
     */
    private static boolean dataFilter(DeviceBean dev, long groupId, List<WidgetDataBean> deviceListToShow) {
        boolean inAdd = false;

        if (groupId == -1) {
            GwWrapperBean gwWrapperBean = TuyaSmartDevice.getInstance().getGw(dev.getDevId());
            if (gwWrapperBean == null) {
                return false;
            }
            GwBean selectedGwBean = gwWrapperBean.getGwBean();
            StencilApp.EnvConfig env = EnvUtil.getEnv();
            if (!TextUtils.equals("v", selectedGwBean.getGwType())
                    && !StencilApp.EnvConfig.ONLINE.equals(env) && "prod".equals(selectedGwBean.getRuntimeEnv())) {
                return false;
            }
        }

        DeviceOperateBean bean = new DeviceOperateBean(dev, groupId);
        if (bean.hasSwitch()) {

            WidgetDataBean data = new WidgetDataBean();
            data.setName(groupId == -1 ? dev.getName() : getGroupNameById(groupId));
            data.setIconUrl(dev.getIconUrl());
            data.setSwitchOn(!bean.isDeviceClose());

            data.setDpOperateBean(bean.getSwitchDpOperateBean());
            data.setId(groupId == -1 ? dev.getDevId() : String.valueOf(groupId));
            deviceListToShow.add(data);
            inAdd = true;
        }
        return inAdd;
    }

    private static String getGroupNameById(long id) {
        GroupBean groupBean = TuyaUser.getDeviceInstance().getGroupBean(id);
        return groupBean != null ? groupBean.getName() : "";
    }

    private void clearCache() {
        for (TuyaDevice device : sTuyaDeviceListCache) {
            device.onDestroy();
        }
        sTuyaDeviceListCache.clear();

        for (GroupCache tuyaGroup : sTuyaGroupListCache) {
            tuyaGroup.getiTuyaGroup().onDestroy();
        }
        sTuyaGroupListCache.clear();
    }

    /**
     * Applies a reported dp change to every item bound to that device id. It parses dpStr as JSON,
     * reads the boolean at the item's switch dp id, and updates the item only if that value is
     * present and differs. For example, {"1":false} against an item that is on and uses dp "1"
     * turns it off and causes one broadcast. If nothing differs, it logs instead of broadcasting.
     */
    void pauseDpStatus(String devId, String dpStr) {
        boolean hasChange = false;
        if (!sWidgetData.isEmpty()) {
            for (WidgetDataBean bean : sWidgetData) {
                if (devId.equals(bean.getDpOperateBean().getDevId())) {

                    JSONObject dps = JSONObject.parseObject(dpStr);
                    Boolean changeValue = dps.getBoolean(bean.getDpOperateBean().getDpId());
                    if (changeValue != null && changeValue != bean.isSwitchOn()) {
                        bean.setSwitchOn(changeValue);
                        bean.getDpOperateBean().setCurDpValue(changeValue);
                        hasChange = true;
                    }

                }
            }

            if (hasChange) {
                notifyDataList(StencilApp.context, sIdList);
            } else {
                Log.d(TAG, "nothing changed.");
            }
        }
    }
}
