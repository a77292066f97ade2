/*
 * A plain stand-in of the cloud API server, for tests and the start: HTTP on 127.0.0.1:18080 (the
 * TUYA_API_URL setting), path /api.json. It takes {"a": action, "postData": {...}}, reads or changes
 * its in-memory state (seeded from /cloud-seed.json at each start) and answers
 * {success, errorCode, errorMsg, t, result}; an unknown id answers success:false with an errorCode.
 */
package stub.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class CloudServer {
    public static final int PORT = 18080;
    /** Relation types, as BizParentTypeEnum numbers them. */
    private static final int TYPE_GROUP = 2;
    private static final int TYPE_ROOM = 3;

    private static HttpServer sServer;
    private static JSONObject sState;

    public static synchronized void start() throws IOException {
        stop();
        try (InputStream in = CloudServer.class.getResourceAsStream("/cloud-seed.json")) {
            sState = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        sServer.createContext("/api.json", CloudServer::handle);
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** The live state, for a test to look at. */
    public static synchronized JSONObject state() {
        return sState;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject postData = request.getJSONObject("postData");
            answer.put("result", act(request.getString("a"), postData == null ? new JSONObject() : postData));
            answer.put("success", true);
        } catch (RuntimeException e) {
            // A refusal may still be a success answer whose result is false.
            boolean refused = e instanceof CloudError && ((CloudError) e).mRefused;
            answer.put("success", refused);
            answer.put("result", refused ? false : null);
            answer.put("errorCode", e instanceof CloudError ? ((CloudError) e).mCode : "BAD_REQUEST");
            answer.put("errorMsg", e.getMessage());
        }
        answer.put("t", System.currentTimeMillis() / 1000);
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized Object act(String action, JSONObject p) {
        JSONObject state = sState;
        switch (String.valueOf(action)) {
            case "home.devlist": {
                JSONObject home = new JSONObject();
                home.put("gws", state.get("gws"));
                home.put("groups", state.get("groups"));
                home.put("meshes", state.get("meshes"));
                return home;
            }
            case "device.info.list": {
                JSONObject infos = new JSONObject();
                for (Object productKey : p.getJSONArray("productKeys")) {
                    infos.put((String) productKey, need(state.getJSONObject("productInfos").get(productKey), "PRODUCT_NOT_FOUND", productKey));
                }
                return infos;
            }
            case "gw.token.create":
            case "mesh.token.create": {
                if (p.containsKey("meshId")) {
                    mesh(p.get("meshId"));
                }
                JSONObject token = new JSONObject();
                token.put("secret", UUID.randomUUID().toString().substring(0, 8));
                token.put("gws", new JSONArray());
                token.put("errors", new JSONArray());
                String tokenId = "token-" + nextId();
                state.getJSONObject("tokens").put(tokenId, token);
                JSONObject answer = new JSONObject();
                answer.put("token", tokenId);
                answer.put("secret", token.get("secret"));
                return answer;
            }
            case "gw.token.view": {
                JSONArray waiting = token(p).getJSONArray("gws");
                JSONArray gws = new JSONArray();
                for (Object gwId : p.getJSONArray("gwIds")) {
                    JSONObject gw = find(waiting, "gwId", gwId);
                    gws.add(gwDevResp(gw != null ? gw : gw(gwId), true));
                }
                return gws;
            }
            case "gw.bind": {
                JSONArray waiting = token(p).getJSONArray("gws");
                JSONArray failures = new JSONArray();
                for (Object gwId : p.getJSONArray("gwIds")) {
                    JSONObject gw = find(waiting, "gwId", gwId);
                    if (gw == null) {
                        JSONObject failure = new JSONObject();
                        failure.put("gwId", gwId);
                        failure.put("errorCode", "GW_NOT_FOUND");
                        failure.put("errorMsg", "no gateway " + gwId + " waits under this token");
                        failures.add(failure);
                    } else {
                        waiting.remove(gw);
                        state.getJSONArray("gws").add(gw);
                    }
                }
                return failures;
            }
            case "gw.token.devices": {
                JSONObject token = token(p);
                JSONObject devices = new JSONObject();
                devices.put("successDevices", gwDevResps(token.getJSONArray("gws"), false));
                devices.put("errorDevices", token.get("errors"));
                return devices;
            }
            case "gw.token.list":
                return gwDevResps(token(p).getJSONArray("gws"), true);
            case "gw.device.list": {
                JSONObject gw = gw(p.get("gwId"));
                JSONArray devices = new JSONArray();
                for (Object device : gw.getJSONArray("devices")) {
                    JSONObject gwDevResp = gwDevResp(gw, true);
                    gwDevResp.put("id", ((JSONObject) device).get("devId"));
                    gwDevResp.put("name", ((JSONObject) device).get("name"));
                    devices.add(gwDevResp);
                }
                return devices;
            }
            case "gw.location.update": {
                JSONObject gw = gw(p.get("gwId"));
                gw.put("lat", p.get("lat"));
                gw.put("lon", p.get("lon"));
                return true;
            }
            case "log.record":
                p.put("t", System.currentTimeMillis() / 1000);
                state.getJSONArray("logs").add(p);
                return true;
            case "group.remove":
                remove(state.getJSONArray("groups"), group(p.get("groupId")));
                return true;
            case "group.name.update":
                group(p.get("groupId")).put("name", p.get("name"));
                return true;
            case "group.dp.publish": {
                JSONObject dps = JSON.parseObject(p.getString("dps"));
                for (Object devId : group(p.get("groupId")).getJSONArray("devIds")) {
                    JSONObject device = device(devId);
                    if (device != null) {
                        device.getJSONObject("dps").putAll(dps);
                    }
                }
                return true;
            }
            case "group.devices.update":
                group(p.get("groupId")).put("devIds", p.getJSONArray("devIds"));
                return true;
            case "group.devices.list": {
                JSONArray devices = new JSONArray();
                for (Object devId : group(p.get("groupId")).getJSONArray("devIds")) {
                    JSONObject member = new JSONObject();
                    member.put("devId", devId);
                    for (Object gw : state.getJSONArray("gws")) {
                        JSONObject device = find(((JSONObject) gw).getJSONArray("devices"), "devId", devId);
                        if (device != null) {
                            member.put("gwId", ((JSONObject) gw).get("gwId"));
                            member.put("name", device.get("name"));
                        }
                    }
                    devices.add(member);
                }
                return devices;
            }
            case "mesh.create": {
                JSONObject mesh = new JSONObject();
                mesh.put("meshId", "mesh-" + nextId());
                mesh.put("name", p.get("name"));
                mesh.put("localKey", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
                mesh.put("pv", "2.2");
                mesh.put("subDevs", new JSONArray());
                state.getJSONArray("meshes").add(mesh);
                return mesh;
            }
            case "mesh.remove": {
                JSONObject mesh = mesh(p.get("meshId"));
                if (!mesh.getJSONArray("subDevs").isEmpty()) {
                    throw new CloudError(true, "MESH_NOT_EMPTY", "the mesh still has sub-devices");
                }
                remove(state.getJSONArray("meshes"), mesh);
                return true;
            }
            case "mesh.name.update":
                mesh(p.get("meshId")).put("name", p.get("name"));
                return true;
            case "mesh.subdev.name.update":
                subDev(p).put("name", p.get("name"));
                return true;
            case "mesh.subdev.list":
                return mesh(p.get("meshId")).get("subDevs");
            case "mesh.subdev.get":
                return subDev(p);
            case "mesh.subdev.add": {
                JSONArray subDevs = mesh(p.get("meshId")).getJSONArray("subDevs");
                JSONObject subDev = find(subDevs, "devId", p.get("uuid"));
                if (subDev == null) {
                    subDev = JSON.parseObject("{\"dps\":{},\"moduleMap\":{\"bluetooth\":{\"isOnline\":true}}}");
                    subDev.put("devId", p.get("uuid"));
                    subDev.put("name", "Mesh device " + p.get("nodeId"));
                    subDev.put("nodeId", p.get("nodeId"));
                    subDev.put("productId", p.get("productKey"));
                    subDev.getJSONObject("moduleMap").getJSONObject("bluetooth").put("verSw", p.get("version"));
                    subDevs.add(subDev);
                }
                return subDev;
            }
            case "mesh.subdev.remove":
                remove(mesh(p.get("meshId")).getJSONArray("subDevs"), subDev(p));
                return true;
            case "mesh.group.create": {
                mesh(p.get("meshId"));
                JSONObject group = new JSONObject();
                group.put("id", nextId());
                group.put("name", p.get("name"));
                group.put("localId", p.get("localId"));
                group.put("meshId", p.get("meshId"));
                group.put("devIds", new JSONArray());
                state.getJSONArray("groups").add(group);
                relations().add(relation(group.get("id"), TYPE_GROUP, p.get("meshId"), p.get("type")));
                return group.get("id");
            }
            case "room.add": {
                mesh(p.get("meshId"));
                JSONObject room = new JSONObject();
                room.put("id", nextId());
                room.put("name", p.get("name"));
                state.getJSONArray("rooms").add(room);
                relations().add(relation(room.get("id"), TYPE_ROOM, p.get("meshId"), p.get("parentType")));
                return room.get("id");
            }
            case "room.name.update":
                room(p.get("roomId")).put("name", p.get("name"));
                return true;
            case "room.remove":
                remove(state.getJSONArray("rooms"), room(p.get("roomId")));
                return true;
            case "relation.list": {
                need(node(p.get("parentId")), "PARENT_NOT_FOUND", p.get("parentId"));
                JSONObject children = JSON.parseObject("{\"rooms\":[],\"groups\":[],\"devices\":[]}");
                for (Object item : relations()) {
                    JSONObject relation = (JSONObject) item;
                    if (same(relation.get("parentId"), p.get("parentId")) && same(relation.get("parentType"), p.get("parentType"))) {
                        Object childId = relation.get("childId");
                        JSONObject room = find(state.getJSONArray("rooms"), "id", childId);
                        JSONObject group = find(state.getJSONArray("groups"), "id", childId);
                        JSONObject device = device(childId);
                        if (room != null) {
                            children.getJSONArray("rooms").add(room);
                        } else if (group != null) {
                            children.getJSONArray("groups").add(group);
                        } else if (device != null) {
                            children.getJSONArray("devices").add(device);
                        }
                    }
                }
                return children;
            }
            case "relation.add": {
                need(node(p.get("childId")), "CHILD_NOT_FOUND", p.get("childId"));
                need(node(p.get("parentId")), "PARENT_NOT_FOUND", p.get("parentId"));
                JSONObject relation = relation(p.get("childId"), p.get("childType"), p.get("parentId"), p.get("parentType"));
                if (!relations().contains(relation)) {
                    relations().add(relation);
                }
                return true;
            }
            case "relation.remove":
                if (!relations().remove(relation(p.get("childId"), p.get("childType"), p.get("parentId"), p.get("parentType")))) {
                    throw new CloudError(false, "RELATION_NOT_FOUND", "no such relation of " + p.get("childId"));
                }
                return true;
            default:
                throw new CloudError(false, "API_NOT_FOUND", "unknown action " + action);
        }
    }

    private static long nextId() {
        long id = sState.getLongValue("nextId");
        sState.put("nextId", id + 1);
        return id;
    }

    private static JSONArray relations() {
        return sState.getJSONArray("relations");
    }

    private static JSONObject relation(Object childId, Object childType, Object parentId, Object parentType) {
        JSONObject relation = new JSONObject();
        relation.put("childId", String.valueOf(childId));
        relation.put("childType", ((Number) childType).intValue());
        relation.put("parentId", String.valueOf(parentId));
        relation.put("parentType", ((Number) parentType).intValue());
        return relation;
    }

    private static JSONObject token(JSONObject p) {
        return need(sState.getJSONObject("tokens").getJSONObject(p.getString("token")), "TOKEN_NOT_FOUND", p.get("token"));
    }

    private static JSONObject gw(Object gwId) {
        return need(find(sState.getJSONArray("gws"), "gwId", gwId), "GW_NOT_FOUND", gwId);
    }

    private static JSONObject group(Object groupId) {
        return need(find(sState.getJSONArray("groups"), "id", groupId), "GROUP_NOT_FOUND", groupId);
    }

    private static JSONObject room(Object roomId) {
        return need(find(sState.getJSONArray("rooms"), "id", roomId), "ROOM_NOT_FOUND", roomId);
    }

    private static JSONObject mesh(Object meshId) {
        return need(find(sState.getJSONArray("meshes"), "meshId", meshId), "MESH_NOT_FOUND", meshId);
    }

    private static JSONObject subDev(JSONObject p) {
        return need(find(mesh(p.get("meshId")).getJSONArray("subDevs"), "devId", p.get("devId")), "DEVICE_NOT_FOUND", p.get("devId"));
    }

    /** A gateway's device or a mesh sub-device, or null. */
    private static JSONObject device(Object devId) {
        for (String[] place : new String[][]{{"gws", "devices"}, {"meshes", "subDevs"}}) {
            for (Object owner : sState.getJSONArray(place[0])) {
                JSONObject device = find(((JSONObject) owner).getJSONArray(place[1]), "devId", devId);
                if (device != null) {
                    return device;
                }
            }
        }
        return null;
    }

    /** Anything a relation may name: a room, a group, a mesh or a device. */
    private static JSONObject node(Object id) {
        JSONObject node = find(sState.getJSONArray("rooms"), "id", id);
        if (node == null) {
            node = find(sState.getJSONArray("groups"), "id", id);
        }
        if (node == null) {
            node = find(sState.getJSONArray("meshes"), "meshId", id);
        }
        return node != null ? node : device(id);
    }

    private static JSONArray gwDevResps(JSONArray gws, boolean withGwId) {
        JSONArray resps = new JSONArray();
        for (Object gw : gws) {
            resps.add(gwDevResp((JSONObject) gw, withGwId));
        }
        return resps;
    }

    /** A gateway as the pairing queries answer it; the newer token query leaves gwId out. */
    private static JSONObject gwDevResp(JSONObject gw, boolean withGwId) {
        JSONObject resp = new JSONObject();
        resp.put("id", gw.get("gwId"));
        if (withGwId) {
            resp.put("gwId", gw.get("gwId"));
        }
        resp.put("name", gw.get("name"));
        return resp;
    }

    private static JSONObject find(JSONArray list, String key, Object id) {
        for (Object item : list) {
            if (same(((JSONObject) item).get(key), id)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    /** Removes the record and every relation naming it. */
    private static void remove(JSONArray list, JSONObject record) {
        list.remove(record);
        Object id = record.containsKey("id") ? record.get("id") : record.containsKey("meshId") ? record.get("meshId") : record.get("devId");
        relations().removeIf(item -> same(((JSONObject) item).get("childId"), id) || same(((JSONObject) item).get("parentId"), id));
    }

    private static <T> T need(T found, String errorCode, Object id) {
        if (found == null) {
            throw new CloudError(false, errorCode, "unknown id " + id);
        }
        return found;
    }

    private static class CloudError extends RuntimeException {
        private final boolean mRefused;
        private final String mCode;

        CloudError(boolean refused, String code, String message) {
            super(message);
            mRefused = refused;
            mCode = code;
        }
    }
}
