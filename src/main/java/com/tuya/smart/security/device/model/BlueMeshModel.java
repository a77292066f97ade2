/*
 * Connects mesh screens to cloud requests and to a process-wide mesh cache. Each cloud-backed
 * method sends one business request. On success it updates the cached mesh beans, sub-device beans
 * or sub-device lists before calling the caller's callback; on failure it passes on the response's
 * error code and message. The control methods check the cache and do not call the network
 * businesses themselves. They need the mesh to be cached, its sub-device list to be loaded, and at
 * least one sub-device whose wifi module reports online; they then pass the mesh's local key and a
 * protocol value to the cloud control model. A sub-device list must therefore be in the cache
 * before any control call can succeed.
 */
package com.tuya.smart.security.device.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.bean.ActiveTokenBean;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.TuyaSmartNetWork;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.bluemesh.IAddGroupCallback;
import com.tuya.smart.sdk.api.bluemesh.IAddRoomCallback;
import com.tuya.smart.sdk.api.bluemesh.IAddSubDevCallback;
import com.tuya.smart.sdk.api.bluemesh.IBlueMeshCreateCallback;
import com.tuya.smart.sdk.api.bluemesh.IBlueMeshGetSubDevCallback;
import com.tuya.smart.sdk.api.bluemesh.IBlueMeshGetSubDevListCallback;
import com.tuya.smart.sdk.api.bluemesh.IGetMeshRoomAndGroupListCallback;
import com.tuya.smart.sdk.bean.BlueMeshBean;
import com.tuya.smart.sdk.bean.BlueMeshModuleMapBean;
import com.tuya.smart.sdk.bean.BlueMeshSubDevBean;
import com.tuya.smart.sdk.bean.BlueMeshWifiStatusBean;
import com.tuya.smart.sdk.bean.BluetoothStatusBean;
import com.tuya.smart.security.device.bean.RelationBean;
import com.tuya.smart.security.device.business.BlueMeshBusiness;
import com.tuya.smart.security.device.business.RelationBusiness;
import com.tuya.smart.security.device.business.RoomBusiness;
import com.tuya.smart.security.device.enums.BizParentTypeEnum;
import com.tuya.smart.security.device.mesh.SubDevListCache;
import com.tuya.smart.security.device.mesh.TuyaBlueMeshCacheManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BlueMeshModel extends BaseModel implements IBlueMeshModel {

    /**
     * Serves mesh create, dismiss and rename calls, sub-device calls, the activation token and
     * group creation.
     */
    private BlueMeshBusiness mMeshBusiness;

    /**
     * Used only by addRoom.
     */
    private final RoomBusiness mRoomBusiness;
    /**
     * Used only by getRoomAndGroupList, which reads the rooms and groups of a mesh.
     */
    private RelationBusiness mRelationBusiness;
    /**
     * Performs the actual dp reads and writes once a control method's cache checks pass.
     */
    private final CloudControlModel mControlModel;

    private static final String TAG = "BlueMeshModel";


    /**
     * Builds its own instance of each helper, so each model owns separate business objects, which
     * onDestroy releases.
     */
    public BlueMeshModel(Context context, SafeHandler handler) {
        super(context, handler);
        mMeshBusiness = new BlueMeshBusiness();
        mRelationBusiness = new RelationBusiness();
        mControlModel = new CloudControlModel(context);
        mRoomBusiness = new RoomBusiness();

    }

    @Override
    public void onDestroy() {
        // Only the three business objects are released here; the control model is not touched.
        mMeshBusiness.onDestroy();
        mRoomBusiness.onDestroy();
        mRelationBusiness.onDestroy();
    }


    @Override
    public void createMesh(String name, final IBlueMeshCreateCallback createCallback) {
        mMeshBusiness.createMesh(name, new Business.ResultListener<BlueMeshBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, BlueMeshBean bizResult, String apiName) {
                if (null != createCallback) {
                    createCallback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }


            @Override
            public void onSuccess(BusinessResponse bizResponse, BlueMeshBean bizResult, String apiName) {
                TuyaBlueMeshCacheManager.getMeshInstance().addBlueMeah(bizResult);
                if (null != createCallback) {
                    createCallback.onSuccess(bizResult);
                }
            }
        });
    }


    @Override
    public void dismissMesh(final String meshId, final IResultCallback callback) {
        mMeshBusiness.dismissMesh(meshId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (null != callback) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (bizResult) {
                    TuyaBlueMeshCacheManager.getMeshInstance().removeBlueMesh(meshId);
                    if (null != callback) {
                        callback.onSuccess();
                    }
                } else {
                    if (null != callback) {
                        callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                    }
                }

            }
        });
    }


    @Override
    public void renameMesh(final String meshId, final String name, final IResultCallback callback) {
        mMeshBusiness.renameMesh(meshId, name, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (null != callback) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (bizResult) {
                    BlueMeshBean blueMeshBean = TuyaBlueMeshCacheManager.getMeshInstance().getBlueMeshBean(meshId);
                    if (null != blueMeshBean) {
                        blueMeshBean.setName(name);
                    }


                    if (null != callback) {
                        callback.onSuccess();
                    }
                } else {
                    if (null != callback) {
                        callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                    }
                }
            }
        });
    }

    @Override
    public void renameSubevName(String meshId, final String devId, final String name, final IResultCallback callback) {
        mMeshBusiness.renameSubDevName(meshId, devId, name, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (null != callback) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (bizResult) {
                    BlueMeshSubDevBean blueMeshSubDevBean = TuyaBlueMeshCacheManager.getSubDevInstance().getBlueMeshSubDev(devId);
                    if (null != blueMeshSubDevBean) {
                        blueMeshSubDevBean.setName(name);
                    }
                    if (null != callback) {
                        callback.onSuccess();
                    }
                } else {
                    if (null != callback) {
                        callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                    }
                }
            }
        });
    }

    @Override
    public void getSubDevList(final String meshId, final IBlueMeshGetSubDevListCallback callback) {
        mMeshBusiness.getSubDevList(meshId, new Business.ResultListener<ArrayList<BlueMeshSubDevBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<BlueMeshSubDevBean> bizResult, String apiName) {
                if (null != callback) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<BlueMeshSubDevBean> bizResult, String apiName) {
                TuyaBlueMeshCacheManager.getSubDevInstance().buildBlueMeshSubDev(meshId, bizResult);
                if (null != callback) {
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    @Override
    public void getSubDev(final String meshId, String devId, final IBlueMeshGetSubDevCallback callback) {
        mMeshBusiness.getSubDev(meshId, devId, new Business.ResultListener<BlueMeshSubDevBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, BlueMeshSubDevBean bizResult, String apiName) {
                if (null != callback) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, BlueMeshSubDevBean bizResult, String apiName) {
                TuyaBlueMeshCacheManager.getSubDevInstance().putBlueMeshSubDev(meshId, bizResult);
                if (null != callback) {
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    @Override
    public void getDataByDpIds(final String meshId, final String devId, List<Integer> dpIds, IResultCallback callback) {

        BlueMeshBean blueMeshBean = TuyaBlueMeshCacheManager.getMeshInstance().getBlueMeshBean(meshId);
        if (null == blueMeshBean) {
            if (null != callback) {
                callback.onError("13003", "蓝牙mesh不存在");
            }
            return;
        }
        BlueMeshSubDevBean subDevBean = TuyaBlueMeshCacheManager.getSubDevInstance().getBlueMeshSubDev(meshId, devId);

        if (null == subDevBean) {
            if (null != callback) {
                callback.onError("13003", "蓝牙子设备不存在");
            }
            return;
        }
        // The module map is dereferenced without a null check; beans built by addSubDev always
        // carry one.
        BluetoothStatusBean bluetoothStatusBean = subDevBean.getModuleMap().getBluetooth();
        if (null == bluetoothStatusBean) {
            if (null != callback) {
                callback.onError("13003", "蓝牙子设备蓝牙属性不存在");
            }
            return;
        }
        // A null flag counts as offline, like false; only Boolean.TRUE lets the call go on.
        Boolean isOnline = bluetoothStatusBean.getIsOnline();
        if (null == isOnline || !isOnline) {
            if (null != callback) {
                callback.onError("13002", "设备不在线");
            }
            return;
        }


        // Besides the target, the call needs a loaded sub-device list for the mesh, because some
        // other online device supplies the protocol value.
        List<BlueMeshSubDevBean> subDevBeanList = TuyaBlueMeshCacheManager.getSubDevListInstance().getBlueMeshSubDevList(meshId);
        if (null == subDevBeanList) {
            if (null != callback) {
                callback.onError("13001", "子设备为空，可能还未初始化");
            }
            return;
        }
        BlueMeshSubDevBean onlineSubDevBean = getOnlineSubDev(subDevBeanList);
        if (null == onlineSubDevBean) {
            if (null != callback) {
                callback.onError("13002", "设备不在线");
            }
            return;

        }
        BlueMeshModuleMapBean moduleMapBean = onlineSubDevBean.getModuleMap();
        // The protocol value comes from the first sub-device whose wifi module is online, not from
        // the target device.
        String pv = moduleMapBean.getWifi().getPv();
        mControlModel.getBlueMeshDp(meshId, pv, blueMeshBean.getLocalKey(), devId, dpIds, callback);

    }


    @Override
    public void addSubDev(final String meshId, String uuid, final String nodeId, final String productKey, final String version, final IAddSubDevCallback callback) {
        mMeshBusiness.addSubDev(meshId, uuid, nodeId, productKey, version, new Business.ResultListener<BlueMeshSubDevBean>() {

            @Override
            public void onFailure(BusinessResponse bizResponse, BlueMeshSubDevBean bizResult, String apiName) {
                if (null != callback) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, BlueMeshSubDevBean bizResult, String apiName) {

                // An empty insertion-ordered dp map, so the bean has dps before any report
                // arrives.
                bizResult.setDps(new LinkedHashMap<>());
                BlueMeshModuleMapBean moduleMapBean = new BlueMeshModuleMapBean();
                BluetoothStatusBean bluetoothStatusBean = new BluetoothStatusBean();
                // Marking bluetooth online with the given version lets publishDps and
                // getDataByDpIds accept this devId right away. The bean gets no wifi module, so
                // getOnlineSubDev never picks it as the gateway.
                bluetoothStatusBean.setIsOnline(true);
                bluetoothStatusBean.setVerSw(version);
                moduleMapBean.setBluetooth(bluetoothStatusBean);
                bizResult.setModuleMap(moduleMapBean);
                bizResult.setNodeId(nodeId);
                bizResult.setProductId(productKey);

                // The bean is stored both as a single entry and in the mesh's list, since the
                // control checks read both caches.
                TuyaBlueMeshCacheManager.getSubDevInstance().putBlueMeshSubDev(meshId, bizResult);
                List<BlueMeshSubDevBean> subDevBeanList = TuyaBlueMeshCacheManager.getSubDevListInstance().getBlueMeshSubDevList(meshId);

                // Without a cached list for the mesh, a new one-item list is stored. Otherwise the
                // bean is appended to the returned list without storing it again, so this branch
                // relies on that list being the cached one.
                if (null == subDevBeanList) {
                    subDevBeanList = new ArrayList<>();
                    subDevBeanList.add(bizResult);
                    TuyaBlueMeshCacheManager.getSubDevListInstance().putListToBlueMeshMap(meshId, subDevBeanList);
                } else {
                    subDevBeanList.add(bizResult);
                }
                if (null != callback) {
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    @Override
    public void publishDps(String meshId, String devId, String dps, int time, final IControlCallback callback) {


        BlueMeshBean blueMeshBean = TuyaBlueMeshCacheManager.getMeshInstance().getBlueMeshBean(meshId);
        if (null == blueMeshBean) {
            if (null != callback) {
                callback.onError("13003", "蓝牙mesh不存在");
            }
            return;
        }
        if (!TextUtils.isEmpty(devId)) {
            BlueMeshSubDevBean subDevBean = TuyaBlueMeshCacheManager.getSubDevInstance().getBlueMeshSubDev(meshId, devId);
            if (null == subDevBean) {
                if (null != callback) {
                    callback.onError("13003", "蓝牙子设备不存在");
                }
                return;
            }
            // Like getDataByDpIds, the target's online state is read from its bluetooth module,
            // while the gateway below is chosen by wifi state.
            BluetoothStatusBean bluetoothStatusBean = subDevBean.getModuleMap().getBluetooth();
            if (null == bluetoothStatusBean) {
                if (null != callback) {
                    callback.onError("13003", "蓝牙子设备蓝牙属性不存在");
                }
                return;
            }
            Boolean isOnline = bluetoothStatusBean.getIsOnline();
            if (null == isOnline || !isOnline) {
                if (null != callback) {
                    callback.onError("13002", "设备不在线");
                }
                return;
            }
        }


        L.d(TAG, "meshID : " + meshId);
        List<BlueMeshSubDevBean> subDevBeanList = TuyaBlueMeshCacheManager.getSubDevListInstance().getBlueMeshSubDevList(meshId);
        if (null == subDevBeanList) {
            if (null != callback) {
                callback.onError("13001", "子设备为空，可能还未初始化");
            }
            return;
        }
        BlueMeshSubDevBean onlineSubDevBean = getOnlineSubDev(subDevBeanList);
        if (null == onlineSubDevBean) {
            if (null != callback) {
                callback.onError("13002", "设备不在线");
            }
            return;

        }
        BlueMeshModuleMapBean moduleMapBean = onlineSubDevBean.getModuleMap();
        String pv = moduleMapBean.getWifi().getPv();
        // Parsing runs only after every cache check has passed, so a malformed dps string is
        // reported as 13004 only when the mesh and a gateway are present. For example,
        // {"1":true,"2":50} becomes the map 1=true, 2=50 in that order.
        LinkedHashMap<String, Object> cloudDps = parseDps(dps, callback);
        if (null == cloudDps) {
            return;
        }
        mControlModel.controlBlueMesh(meshId, pv, blueMeshBean.getLocalKey(), devId, time, cloudDps, callback);
    }

    /**
     * Scans the list in order and returns the first bean whose wifi module is present and whose
     * wifi flag is TRUE. Beans with no wifi module or a null flag are skipped, and the bluetooth
     * flag is not read. For [A no wifi, B wifi false, C wifi true] the result is C; an empty or
     * null list gives null.
     */
    private BlueMeshSubDevBean getOnlineSubDev(List<BlueMeshSubDevBean> subDevBeanList) {
        if (null != subDevBeanList) {
            for (BlueMeshSubDevBean bean : subDevBeanList) {
                BlueMeshModuleMapBean moduleMap = bean.getModuleMap();
                BlueMeshWifiStatusBean wifiStatusBean = moduleMap.getWifi();
                if (null != wifiStatusBean) {
                    Boolean isOnline = wifiStatusBean.getIsOnline();
                    if (null != isOnline) {
                        if (isOnline) {
                            return bean;
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }


    /**
     * Parsing into a LinkedHashMap keeps the dp keys in their JSON order. Any parse exception, or
     * a null result, reports 13004 and gives null, so the caller sends nothing.
     */
    private LinkedHashMap<String, Object> parseDps(String dps, IControlCallback callback) {
        LinkedHashMap<String, Object> cloudDps = null;
        try {
            cloudDps = JSONObject.parseObject(dps, new TypeReference<LinkedHashMap<String, Object>>() {
            });
        } catch (Exception e) {

        }
        // With a null callback the failure is silent; the caller still sees null and stops.
        if (null == cloudDps && null != callback) {
            callback.onError("13004", "下发格式有误");
        }
        return cloudDps;
    }

    @Override
    public void dismissMeshSubDev(String devId, final String meshId, final IResultCallback callback) {
        Log.d("SubDevCache", "dismissMeshSubDev");
        mMeshBusiness.removeSubMeshDev(devId, meshId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (null != callback) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (bizResult) {
                    // On a true result the device is removed from the per-device cache and also
                    // from the list cache singleton used here. Both must go so that a later list
                    // scan or lookup no longer finds it.
                    TuyaBlueMeshCacheManager.getSubDevInstance().removeBlueMeshSubDev(meshId, devId);
                    SubDevListCache.getInstance().removeSubDev(meshId, devId);
                    if (null != callback) {
                        callback.onSuccess();
                    }
                } else {
                    if (null != callback) {
                        callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                    }
                }
            }
        });
    }

    @Override
    public void createMeshToken(String meshId, final ITuyaActivatorGetToken callback) {
        mMeshBusiness.createMeshToken(meshId, new Business.ResultListener<ActiveTokenBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ActiveTokenBean bizResult, String apiName) {
                if (null != callback) {
                    callback.onFailure(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ActiveTokenBean bizResult, String apiName) {
                if (null != callback) {
                    callback.onSuccess(TuyaSmartNetWork.getRegion().name() + bizResult.getToken() + bizResult.getSecret());
                }
            }
        });
    }

    @Override
    public void publishRawData(String meshId, byte[] rawDps, final IControlCallback callback) {

        BlueMeshBean blueMeshBean = TuyaBlueMeshCacheManager.getMeshInstance().getBlueMeshBean(meshId);
        if (null == blueMeshBean) {
            if (null != callback) {
                callback.onError("13003", "蓝牙mesh不存在");
            }
            return;
        }
        List<BlueMeshSubDevBean> subDevBeanList = TuyaBlueMeshCacheManager.getSubDevListInstance().getBlueMeshSubDevList(meshId);
        if (null == subDevBeanList) {
            if (null != callback) {
                callback.onError("13001", "子设备为空，可能还未初始化");
            }
            return;
        }
        BlueMeshSubDevBean onlineSubDevBean = getOnlineSubDev(subDevBeanList);
        if (null == onlineSubDevBean) {
            if (null != callback) {
                callback.onError("13002", "设备不在线");
            }
            return;

        }
        BlueMeshModuleMapBean moduleMapBean = onlineSubDevBean.getModuleMap();
        String pv = moduleMapBean.getWifi().getPv();
        mControlModel.controlBlueMesh(meshId, pv, blueMeshBean.getLocalKey(), rawDps, callback);

    }

    @Override
    public void getRoomAndGroupList(final String meshId, int parentType, final IGetMeshRoomAndGroupListCallback callback) {
        // The raw map is parsed only when a callback exists, and it is then split into the room
        // beans and the group beans of the mesh.
        mRelationBusiness.getRelation(meshId, parentType, new Business.ResultListener<Map<String, Object>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Map<String, Object> bizResult, String apiName) {
                if (null != callback) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }

            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Map<String, Object> bizResult, String apiName) {
                if (null != callback) {
                    RelationBean relationBean = RelationBusiness.parseMapResult(bizResult);
                    callback.onSuccess(relationBean.getBlueMeshRoomBean(), relationBean.getBlueMeshGroupBean());

                }
            }
        });
    }


    @Override
    public void addRoom(String name, String meshId, int parentType, final IAddRoomCallback callback) {
        // On success the callback gets the Long that the server returns for the new room.
        mRoomBusiness.addRoom(name, meshId, parentType, new Business.ResultListener<Long>() {

            @Override
            public void onFailure(BusinessResponse bizResponse, Long bizResult, String apiName) {
                if (null != callback) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Long bizResult, String apiName) {
                if (null != callback) {
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    @Override
    public void addGroup(String name, String localId, String meshId, int parentType, final IAddGroupCallback callback) {
        // The server request always uses the mesh parent type from the enum. localId is passed
        // before name, and the Long result goes to the callback unchanged.
        mMeshBusiness.createMeshGroup(localId, name, meshId, BizParentTypeEnum.MESH.getType(), new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Long bizResult, String apiName) {
                if (null != callback) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Long bizResult, String apiName) {
                if (null != callback) {
                    callback.onSuccess(bizResult);
                }
            }
        });
    }

    @Override
    public void multicastDps(String meshId, String localId, String dps, int time, final IControlCallback callback) {
        BlueMeshBean blueMeshBean = TuyaBlueMeshCacheManager.getMeshInstance().getBlueMeshBean(meshId);
        if (null == blueMeshBean) {
            if (null != callback) {
                callback.onError("13003", "蓝牙mesh不存在");
            }
            return;
        }


        List<BlueMeshSubDevBean> subDevBeanList = TuyaBlueMeshCacheManager.getSubDevListInstance().getBlueMeshSubDevList(meshId);
        if (null == subDevBeanList) {
            if (null != callback) {
                callback.onError("13001", "子设备为空，可能还未初始化");
            }
            return;
        }
        BlueMeshSubDevBean onlineSubDevBean = getOnlineSubDev(subDevBeanList);
        if (null == onlineSubDevBean) {
            if (null != callback) {
                callback.onError("13002", "设备不在线");
            }
            return;

        }

        LinkedHashMap<String, Object> cloudDps = parseDps(dps, callback);
        if (null == cloudDps) {
            return;
        }

        mControlModel.controlBlueMesh(meshId, blueMeshBean.getPv(), blueMeshBean.getLocalKey(), localId, time, cloudDps, callback);
    }
}
