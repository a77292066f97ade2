/*
 * Runs the mesh, group, room and gateway-binding models against the stub cloud server, which is
 * started before each test and stopped after it. Answers arrive in two ways: callback calls get a
 * Got, which records a value or an error code and sets done, and run() and ok() wait for it while
 * pumping the main looper. ECBindModel instead posts Handler messages, which the SafeHandler
 * stores by what in results for awaitWhat. field() reduces a list of beans to one property through
 * fastjson, so asserts compare plain lists.
 */
package com.tuya.smart.security.device.model;

import static com.tuya.smart.security.device.model.ECBindModel.*;
import static com.tuya.smart.security.device.mesh.TuyaBlueMeshCacheManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.smart.android.common.utils.SafeHandler;
import com.tuya.smart.android.device.TuyaSmartDevice;
import com.tuya.smart.android.device.api.response.GwDevResp;
import com.tuya.smart.android.device.bean.ActiveTokenBean;
import com.tuya.smart.android.device.bean.GWDevInfoWrapper;
import com.tuya.smart.android.device.event.GroupDeviceListChangedEventModel;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.sdk.TuyaSdk;
import com.tuya.smart.sdk.api.*;
import com.tuya.smart.sdk.api.bluemesh.*;
import com.tuya.smart.sdk.bean.*;
import com.tuya.smart.security.device.TuyaRoomManager;
import com.tuya.smart.security.device.enums.BizParentTypeEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stub.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class MeshGroupRoomTest {
    /**
     * Parent type passed to the room and group calls on a mesh.
     */
    private static final int MESH = BizParentTypeEnum.MESH.getType();
    /**
     * Keeps messages in arrival order, which pairsAndBindsGatewaysThroughTheHandler checks; a
     * repeated what overwrites its earlier value.
     */
    private final Map<Integer, Object> results = new LinkedHashMap<>();
    /**
     * Returning true marks each message handled after its obj is stored.
     */
    private final ECBindModel bind = new ECBindModel(RuntimeEnvironment.getApplication(), new SafeHandler(msg -> {
        results.put(msg.what, msg.obj);
        return true;
    }));
    /**
     * No handler; these calls answer through callbacks only.
     */
    private final BlueMeshModel mesh = new BlueMeshModel(RuntimeEnvironment.getApplication(), null);
    private boolean groupListChanged;

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
    }

    @After
    public void tearDown() {
        CloudServer.stop();
    }

    @Test
    public void managesAMeshAndItsCaches() throws Exception {
        // createMesh must hand back the very bean it caches.
        BlueMeshBean created = (BlueMeshBean) ok(cb -> mesh.createMesh("Flat", cb));
        String meshId = created.getMeshId();
        assertSame(created, getMeshInstance().getBlueMeshBean(meshId));
        ok(cb -> mesh.renameMesh(meshId, "Flat 2", cb));
        // Renaming updates the cached bean in place, so the object created above shows the new
        // name.
        assertEquals("Flat 2", created.getName());
        assertTrue(((String) ok(cb -> mesh.createMeshToken(meshId, cb))).startsWith("AY"));

        // addSubDev must put its result into the mesh's cached sub-device list.
        Object added = ok(cb -> mesh.addSubDev(meshId, "uuid-1", "0009", "pk-bulb", "1.2", cb));
        assertTrue(getSubDevListInstance().getBlueMeshSubDevList(meshId).contains(added));
        ok(cb -> mesh.renameSubevName(meshId, "uuid-1", "Lamp", cb));
        assertEquals("Lamp", getSubDevInstance().getBlueMeshSubDev("uuid-1").getName());
        assertEquals(asList("Lamp"), field(ok(cb -> mesh.getSubDevList(meshId, cb)), "name"));
        assertEquals("0009", ((BlueMeshSubDevBean) ok(cb -> mesh.getSubDev(meshId, "uuid-1", cb))).getNodeId());

        Object roomId = ok(cb -> mesh.addRoom("Kitchen", meshId, MESH, cb));
        Object groupId = ok(cb -> mesh.addGroup("Spots", "8002", meshId, MESH, cb));
        // Wraps both lists into one value so ok() can return them together.
        Object lists = ok(cb -> mesh.getRoomAndGroupList(meshId, MESH, new IGetMeshRoomAndGroupListCallback() {
            public void onError(String code, String error) {
                cb.onError(code, error);
            }

            public void onSuccess(List<BlueMeshRoomBean> rooms, List<BlueMeshGroupBean> groups) {
                cb.set(asList(field(rooms, "id"), field(groups, "id")));
            }
        }));
        assertEquals(asList(asList(roomId), asList(groupId)), lists);

        // Dismissing the sub-device removes both its cache entry and its place in the mesh's list
        // before the mesh itself can go.
        ok(cb -> mesh.dismissMeshSubDev("uuid-1", meshId, cb));
        assertNull(getSubDevInstance().getBlueMeshSubDev(meshId, "uuid-1"));
        assertTrue(field(getSubDevListInstance().getBlueMeshSubDevList(meshId), "devId").isEmpty());
        ok(cb -> mesh.dismissMesh(meshId, cb));
        assertNull(getMeshInstance().getBlueMeshBean(meshId));
    }

    @Test
    public void pairsAndBindsGatewaysThroughTheHandler() throws Exception {
        // Six messages are expected, one per call except getGWListByToken, which posts both an
        // error list with gw-bad-01 and a success list.
        bind.getGwActiveToken();
        assertNotNull(((ActiveTokenBean) awaitWhat(WHAT_GET_GW_TOKEN_SUCCESS)).getSecret());
        bind.getGWListByToken("pair-token-01");
        assertEquals(asList("gw-bad-01"), field(awaitWhat(WHAT_GET_GW_LIST_BY_TOKEN_ERROR_LIST), "id"));
        assertEquals(asList("gw-new-01", "gw-new-02"), field(results.get(WHAT_GET_GW_LIST_BY_TOKEN_SUCCESS), "gwId"));
        bind.queryGwDevById(new ArrayList<>(asList("gw-new-02")), "pair-token-01");
        assertTrue(((List<GwDevResp>) awaitWhat(WHAT_CONFIG_GW_SUCCESS)).get(0).getUpdateCacheTime() > 0);
        // gw-gone is not bound, so only gw-new-01 comes back as bound.
        bind.bindGWByGwIds(new ArrayList<>(asList("gw-new-01", "gw-gone")), "pair-token-01");
        assertEquals(asList("gw-new-01"), awaitWhat(WHAT_BIND_GW_BY_GWIDS_SUCCESS));
        bind.getDevListByToken("pair-token-01");
        assertEquals(asList("gw-new-02"), field(awaitWhat(17), "gwId"));
        assertEquals(asList(4, 9, 18, 1, 7, 17), new ArrayList<>(results.keySet()));

        // This call answers through a Business.ResultListener, which Got also implements.
        assertEquals(asList("hub-plug-01", "hub-plug-02", "hub-sensor-01"), field(ok(cb -> bind.getGwDevByGwId("gw-hub-01", cb)), "id"));
    }

    @Test
    public void managesAGroup() throws Exception {
        TuyaSmartDevice home = TuyaSmartDevice.getInstance();
        // The cached list is kept so a refresh shows as a new list object, compared by reference,
        // not by contents.
        List<GroupBean> cached = home.getGroupList();
        home.queryDevList();
        await(() -> home.getGroupList() != cached);
        // Group 1001 comes from the stub server's home.
        TuyaBlueMeshGroupManager group = new TuyaBlueMeshGroupManager(1001);
        ok(cb -> group.renameGroup("Lounge", cb));
        assertEquals("Lounge", home.getGroupBean(1001).getName());
        ok(cb -> group.addDevice("hub-plug-02", cb));
        assertEquals(asList("hub-plug-02"), field(ok(group::getGroupDevList), "devId"));
        ok(cb -> group.removeDevice("hub-plug-02", cb));
        assertEquals(asList(), ok(group::getGroupDevList));

        // Registered only for this call; ok() pumps the looper, so the change event reaches
        // onEventMainThread before unregistering.
        TuyaSdk.getEventBus().register(this);
        ok(cb -> new GroupModel(1001).updateGroupRelations(asList("hub-plug-01"), cb));
        TuyaSdk.getEventBus().unregister(this);
        assertTrue(groupListChanged);
        assertEquals(asList("hub-plug-01"), home.getGroupBean(1001).getDevIds());
        // A callback of its own maps the first group device to its name.
        assertEquals("Plug", ok(cb -> new GroupModel(1001).getGroupDevList(new IGetDevicesInGroupCallback() {
            public void onError(String code, String error) {
                cb.onError(code, error);
            }

            public void onSuccess(List<GroupDeviceBean> devices) {
                cb.set(devices.get(0).getDeviceBean().getName());
            }
        })));

        ok(group::dismissGroup);
        assertNull(home.getGroupBean(1001));
    }

    public void onEventMainThread(GroupDeviceListChangedEventModel event) {
        groupListChanged = true;
    }

    @Test
    public void managesARoom() throws Exception {
        // Room 2001 comes from the stub server's state.
        TuyaRoomManager room = new TuyaRoomManager(2001);
        ok(cb -> room.renameRoom("Lounge", cb));
        // The rename must reach the stub server's stored room.
        assertEquals("Lounge", CloudServer.state().getJSONArray("rooms").getJSONObject(0).get("name"));
        ok(cb -> room.addGroup(1001, cb));
        ok(cb -> room.addDevice("hub-plug-01", cb));
        List<?> lists = (List<?>) ok(room::getGroupAndDevList);
        // Ids come back as Long after the JSON step, with the newly added group and device listed
        // last.
        assertEquals(asList(1002L, 1001L), field(lists.get(0), "id"));
        assertEquals(asList("mesh-bulb-01", "hub-plug-01"), field(lists.get(1), "devId"));
        ok(cb -> room.removeGroup(1002, cb));
        ok(cb -> room.removeDevice("mesh-bulb-01", cb));
        lists = (List<?>) ok(room::getGroupAndDevList);
        assertEquals(asList(1001L), field(lists.get(0), "id"));
        assertEquals(asList("hub-plug-01"), field(lists.get(1), "devId"));
        ok(room::dismissRoom);
        // Once the room is dismissed, the server's own error code comes through.
        assertEquals("PARENT_NOT_FOUND", run(room::getGroupAndDevList).code);
    }

    @Test
    public void errorAnswersCarryTheServerCode() throws Exception {
        assertEquals("MESH_NOT_FOUND", run(cb -> mesh.renameMesh("mesh-none", "Flat", cb)).code);
        // a mesh that still has sub-devices is answered false
        assertEquals("MESH_NOT_EMPTY", run(cb -> mesh.dismissMesh("mesh-01", cb)).code);
        bind.bindGWByGwIds(new ArrayList<>(asList("gw-new-01")), "token-none");
        // The failure message carries a String array with the server code first.
        assertEquals("TOKEN_NOT_FOUND", ((String[]) awaitWhat(WHAT_BIND_GW_BY_GWIDS_FAILURE))[0]);
    }

    @Test
    public void serverGoneFailsButCachedDeviceInfoIsGiven() throws Exception {
        // Product info for pk-gw is fetched while the server is up.
        bind.getDeviceInfo("pk-gw", "gw-new-01");
        awaitWhat(WHAT_CONFIG_GET_GW_INFO_SUCCESS);
        CloudServer.stop();
        // With the server gone, calls fail with the library's network error code.
        assertEquals(Business.ERROR_NETWORK, run(cb -> mesh.createMesh("Flat", cb)).code);
        // Cleared so awaitWhat waits for the new message rather than the earlier one.
        results.clear();
        bind.getDeviceInfo("pk-gw", "gw-new-02");
        GWDevInfoWrapper wrapper = (GWDevInfoWrapper) awaitWhat(WHAT_CONFIG_GET_GW_INFO_SUCCESS);
        assertEquals("gw-new-02", wrapper.getGwId());
        // Answered for another gateway of the same product even though the server is down.
        assertEquals("pk-gw", wrapper.getDeviceInfoBean().getId());
    }

    /**
     * Returns whatever obj was posted under what; await fails the test if it never arrives.
     */
    private Object awaitWhat(int what) throws InterruptedException {
        await(() -> results.containsKey(what));
        return results.get(what);
    }

    /**
     * The same Got serves as every callback type, so any request lambda can take it.
     */
    private static Got run(Consumer<Got> request) throws InterruptedException {
        Got got = new Got();
        request.accept(got);
        await(() -> got.done);
        return got;
    }

    /**
     * Fails if the answer carried an error code, else gives the value.
     */
    private static Object ok(Consumer<Got> request) throws InterruptedException {
        Got got = run(request);
        assertNull(got.code);
        return got.value;
    }

    /**
     * Unlike MqttBroker.await, this checks before pumping and fails the test with "timed out"
     * after five seconds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Each bean goes through JSON.toJSON, so name is the bean's JSON property, and a missing one
     * adds null.
     */
    private static List<Object> field(Object beans, String name) {
        List<Object> values = new ArrayList<>();
        for (Object bean : (List<?>) beans) {
            values.add(((JSONObject) JSON.toJSON(bean)).get(name));
        }
        return values;
    }

    /**
     * One recorder for every callback interface used here; each onSuccess overload stores its
     * argument, onFailure forwards to onError, and the first answer sets done.
     */
    private static class Got implements IResultCallback, ITuyaActivatorGetToken, IBlueMeshCreateCallback, IBlueMeshGetSubDevListCallback,
            IGroupDevCallback, IBlueMeshGetSubDevCallback, IAddSubDevCallback, IAddRoomCallback, IAddGroupCallback, IGetGroupAndDevListCallback,
            Business.ResultListener<ArrayList<GwDevResp>> {
        Object value;
        String code;
        boolean done;

        /**
         * Value is stored before done, so a waiter that sees done also sees the value.
         */
        void set(Object value) {
            this.value = value;
            done = true;
        }

        public void onError(String code, String error) {
            this.code = code;
            done = true;
        }

        public void onFailure(String code, String error) {
            onError(code, error);
        }

        public void onSuccess() {
            set(null);
        }

        public void onSuccess(String token) {
            set(token);
        }

        public void onSuccess(BlueMeshBean blueMeshBean) {
            set(blueMeshBean);
        }

        public void onSuccess(List<BlueMeshSubDevBean> subDevList) {
            set(subDevList);
        }

        public void onSuccess(BlueMeshSubDevBean subDevBean) {
            set(subDevBean);
        }

        public void onSuccess(long id) {
            set(id);
        }

        /**
         * Both lists are stored as one pair, read back as lists.get(0) and lists.get(1).
         */
        public void onSuccess(List<BlueMeshGroupBean> groupList, List<BlueMeshSubDevBean> subDevList) {
            set(asList(groupList, subDevList));
        }

        /**
         * Keeps only the error code from the response, as onError does.
         */
        public void onFailure(BusinessResponse response, ArrayList<GwDevResp> devices, String apiName) {
            onError(response.getErrorCode(), response.getErrorMsg());
        }

        public void onSuccess(BusinessResponse response, ArrayList<GwDevResp> devices, String apiName) {
            set(devices);
        }
    }
}
