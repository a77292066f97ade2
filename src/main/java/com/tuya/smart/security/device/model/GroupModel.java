/*
 * Wraps one group, fixed by the id given at construction, behind asynchronous operations: dismiss,
 * rename, send data points, replace the member list, list members, and add or remove single
 * devices. Each operation hands a request to GroupBusiness or RelationBusiness and turns the
 * listener's outcome into the caller's callback, passing on the server error code and message when
 * it fails. Dismiss, rename and member replacement change the locally held group data only after
 * the server reports success. Control either reaches each device directly over the local network
 * or publishes once to the whole group through the server. onDestroy shuts down both business
 * objects, so the model should not be used after it.
 */
package com.tuya.smart.security.device.model;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.base.TuyaSmartSdk;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.api.request.DpPublish;
import com.tuya.smart.android.device.bean.GroupDeviceRespBean;
import com.tuya.smart.android.device.bean.GwWrapperBean;
import com.tuya.smart.android.device.bean.SandO;
import com.tuya.smart.android.device.business.GroupBusiness;
import com.tuya.smart.android.device.event.DeviceEventSender;
import com.tuya.smart.android.device.utils.DevUtil;
import com.tuya.smart.android.hardware.TuyaSmartHardwareManager;
import com.tuya.smart.android.hardware.model.IControlCallback;
import com.tuya.smart.android.mvp.model.BaseModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.TuyaUser;
import com.tuya.smart.sdk.api.IGetDevicesInGroupCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.bluemesh.IGroupDevCallback;
import com.tuya.smart.sdk.bean.GroupBean;
import com.tuya.smart.sdk.bean.GroupDeviceBean;
import com.tuya.smart.security.device.bean.RelationBean;
import com.tuya.smart.security.device.business.RelationBusiness;
import com.tuya.smart.security.device.enums.BizParentTypeEnum;
import com.tuya.smart.security.device.utils.RespMapperUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupModel extends BaseModel {
    private static final String TAG = "GroupModel";
    /**
     * Not final, but it is assigned only in the constructor and never replaced.
     */
    private GroupBusiness mGroupBusiness;
    private final RelationBusiness mRelationBusiness;

    /**
     * Every request made by this model is scoped to this id, which cannot change after
     * construction.
     */
    private final long mGroupId;//群组ID

    /**
     * The context comes from the SDK-wide singleton, so callers need only the group id to create a
     * model.
     */
    public GroupModel(long groupId) {
        super(TuyaSmartSdk.getContext());
        this.mGroupId = groupId;
        this.mGroupBusiness = new GroupBusiness();
        this.mRelationBusiness = new RelationBusiness();
    }

    /**
     * 解散群组
     */
    public void dismissGroup(final IControlCallback callback) {
        // The local copy of the group is removed only in onSuccess, so a failed request leaves
        // local state untouched.
        mGroupBusiness.dismissGroup(mGroupId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                // This runs after the server confirms, so local removal cannot get ahead of the
                // server.
                TuyaSmartDevice.getInstance().removeGroup(mGroupId);//本地删除相应的群组
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * 重命名群组
     */
    public void updateGroupName(final String groupName, final IControlCallback callback) {
        // The new name is captured as a final field of the listener and applied to the local bean
        // only on success.
        mGroupBusiness.editGroupName(mGroupId, groupName, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                // If the group is not held locally, only the server side changes and the callback
                // still reports success.
                GroupBean groupBean = TuyaUser.getDeviceInstance().getGroupBean(mGroupId);
                if (groupBean != null) {
                    groupBean.setName(groupName);
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * 控制
     *
     * @param dps      "{"1":true,"2":false}"
     */
    public void publishDps(String dps, final IControlCallback callback) {
        // Delegates unchanged to control, so both entry points share the same checks and the same
        // route choice.
        control(dps, callback);
    }


    /**
     * Returns true only if every id resolves to a gateway wrapper that allows local-network
     * control. For example, with ids [a, b] where b has no wrapper, the loop stops at b and
     * returns false. An empty list returns true, but control rejects empty groups before it gets
     * here.
     */
    private boolean isDevAllInIntranet(List<String> devIds) {
        boolean isDevIntranet = true;
        for (String gwId : devIds) {
            GwWrapperBean gw = TuyaSmartDevice.getInstance().getGw(gwId);
            if (gw == null || !gw.isIntranetControl()) {
                isDevIntranet = false;
                break;
            }
        }
        return isDevIntranet;
    }

    /**
     * 控制
     *
     * @param command  dp指令  "{"1":true,"2":false}"
     */
    public void control(final String command, final IControlCallback callback) {
        // The checks run in a fixed order: the group must exist (error 1001), it must have devices
        // (1002), and the data points must pass validation (11001). Each failure returns at once,
        // so no command is sent.
        final GroupBean groupBean = TuyaUser.getDeviceInstance().getGroupBean(mGroupId);
        if (groupBean == null) {
            if (callback != null) {
                callback.onError("1001", "group isn't exist");
            }
            return;
        }
        List<String> devIds = groupBean.getDevIds();
        if (devIds == null || devIds.isEmpty()) {
            if (callback != null) {
                callback.onError("1002", "group hasn't a device");
            }
            return;
        }

        // Only the first member is used to validate and encode the command, which is then applied
        // to every member.
        String devId = devIds.get(0);
        // A LinkedHashMap keeps the data point keys in the order they appear in the JSON string.
        LinkedHashMap<String, Object> dpMap = JSONObject.parseObject(command, new TypeReference<LinkedHashMap<String, Object>>() {
        });
        if (!DevUtil.checkSendCommond(devId, devId, dpMap)) {
            if (callback != null) {
                callback.onError("11001", "DP data error");
            }
            return;
        }
        // The encoded string is only used by the server route and the log. The local route sends
        // dpMap instead.
        final String encodedCommand = DevUtil.encodeRaw(devId, devId, command, dpMap);

        // Local control is chosen only if all members qualify. A single device without local
        // control sends the whole command through the server.
        if (isDevAllInIntranet(devIds)) {// 局域网控制
            for (String devid : devIds) {
                // Each device keeps one SandO in the shared SandRMap. It is created on first use
                // and reused by later commands to the same device.
                SandO sandR = SandRMap.getInstance().get(devid);
                if (sandR == null) {
                    sandR = new SandO();
                    SandRMap.getInstance().put(devid, sandR);
                }
                TuyaSmartHardwareManager.getInstance().controlDevice(devid, devid, dpMap, sandR);
                // SAdd is called on the device's SandO after each controlDevice call.
                sandR.SAdd();
            }
            // Success is reported as soon as controlDevice has been called for every member,
            // without checking any outcome of those calls.
            if (callback != null) {
                callback.onSuccess();
            }
            L.d(TAG, "群组 局域网控制:  command: " + encodedCommand);
        } else {
            //云端接口控制
            DpPublish dpPublish = new DpPublish();
            // The server receives the string encoded against the first member, as one publish for
            // the whole group id.
            dpPublish.setDps(encodedCommand);
            mGroupBusiness.publishDp(mGroupId, dpPublish, new Business.ResultListener<Boolean>() {
                @Override
                public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                    if (callback != null) {
                        callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                    }
                }

                @Override
                public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        }
    }

    /**
     * 更新群组设备列表
     */
    public void updateGroupRelations(final List<String> devIds, final IControlCallback callback) {
        // The list replaces the group's members on the server as a whole; it is not added to the
        // existing list.
        mGroupBusiness.editDevices(mGroupId, devIds, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                GroupBean groupBean = TuyaUser.getDeviceInstance().getGroupBean(mGroupId);
                if (groupBean != null) {
                    // The caller's list object itself is stored on the local bean, so later
                    // changes to that list show up in the bean.
                    groupBean.setDevIds(devIds);
                }
                // The event fires after the local list is updated, so listeners see the new
                // membership. It fires even when no bean is held locally.
                DeviceEventSender.groupDeviceListChanged();
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public void getGroupDevList(final IGetDevicesInGroupCallback callback) {
        // Lists members through GroupBusiness. The overload taking IGroupDevCallback reads the
        // same group through RelationBusiness instead.
        mGroupBusiness.queryDevicesByGroupId(mGroupId, new Business.ResultListener<ArrayList<GroupDeviceRespBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<GroupDeviceRespBean> bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<GroupDeviceRespBean> bizResult, String apiName) {
                // Mapping happens only when a callback exists, so a null callback makes the
                // response simply be dropped.
                if (callback != null) {
                    List<GroupDeviceBean> deviceBeanList = new ArrayList<GroupDeviceBean>();
                    // Entries that the mapper turns into null are skipped. For example, three
                    // response beans with one unmappable entry yield a list of two.
                    for (GroupDeviceRespBean deviceRespBean : bizResult) {
                        GroupDeviceBean deviceBean = RespMapperUtils.toGroupDeviceBean(deviceRespBean);
                        if (deviceBean != null) {
                            deviceBeanList.add(deviceBean);
                        }
                    }
                    callback.onSuccess(deviceBeanList);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Both business objects are shut down, including mRelationBusiness, which only the
        // relation-based methods use.
        mGroupBusiness.onDestroy();
        mRelationBusiness.onDestroy();
    }

    public void getGroupDevList(final IGroupDevCallback callback) {
        // Asks for the relations whose parent is this group and returns only the mesh sub-device
        // part of the parsed result.
        mRelationBusiness.getRelation(mGroupId, BizParentTypeEnum.GROUP.getType(), new Business.ResultListener<Map<String, Object>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Map<String, Object> bizResult, String apiName) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Map<String, Object> bizResult, String apiName) {
                if (callback != null) {
                    RelationBean relationBean = RelationBusiness.parseMapResult(bizResult);
                    callback.onSuccess(relationBean.getBlueMeshSubDevBean());
                }
            }
        });
    }

    public void addDevice(String devId, final IResultCallback callback) {
        // Arguments go child first, then parent: the device id with DEVICE type, then this group
        // with GROUP type. The local group bean is not updated.
        mRelationBusiness.addRelation(devId, BizParentTypeEnum.DEVICE.getType(), mGroupId, BizParentTypeEnum.GROUP.getType(),
                new Business.ResultListener<Boolean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                        if (callback != null) {
                            callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                        }
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
    }

    public void removeDevice(String devId, final IResultCallback callback) {
        // Mirrors addDevice with the same child-then-parent argument order, and the local devIds
        // are left as they were.
        mRelationBusiness.deleteRelation(devId, BizParentTypeEnum.DEVICE.getType(), mGroupId, BizParentTypeEnum.GROUP.getType(),
                new Business.ResultListener<Boolean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                        if (callback != null) {
                            callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                        }
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
    }

}
