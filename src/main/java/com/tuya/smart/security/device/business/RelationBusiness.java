/*
 * Sends relation list, add and remove requests to the cloud and parses listings. Each public
 * overload only fixes the id's Java type and forwards to one of two private helpers. The helpers
 * take the child or parent id as Object, so long ids go out as numbers and String ids as text in
 * the same request shape. Parent ids for changes are always long. parseMapResult turns a
 * getRelation result map into a RelationBean.
 */
package com.tuya.smart.security.device.business;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.sdk.bean.BlueMeshGroupBean;
import com.tuya.smart.sdk.bean.BlueMeshRoomBean;
import com.tuya.smart.sdk.bean.BlueMeshSubDevBean;
import com.tuya.smart.security.device.bean.RelationBean;

import java.util.Map;

/**
 * Cloud API actions on relation records: a child (id, type) under a parent (id, type), the types
 * being BizParentTypeEnum's. Ids go out as given, text or number.
 */
public class RelationBusiness extends Business {

    /**
     * Result {"rooms":[room], "groups":[group], "devices":[sub-device]}: the children of the parent.
     */
    public void getRelation(String parentId, int parentType, ResultListener<Map<String, Object>> listener) {
        requestRelation(parentId, parentType, listener);
    }

    /**
     * Same request as the String overload, with the parent id sent as a number.
     */
    public void getRelation(long parentId, int parentType, ResultListener<Map<String, Object>> listener) {
        requestRelation(parentId, parentType, listener);
    }

    /**
     * addRelation and deleteRelation differ only in the API name passed to changeRelation.
     */
    public void addRelation(long childId, int childType, long parentId, int parentType, ResultListener<Boolean> listener) {
        changeRelation("relation.add", childId, childType, parentId, parentType, listener);
    }

    public void addRelation(String childId, int childType, long parentId, int parentType, ResultListener<Boolean> listener) {
        changeRelation("relation.add", childId, childType, parentId, parentType, listener);
    }

    public void deleteRelation(long childId, int childType, long parentId, int parentType, ResultListener<Boolean> listener) {
        changeRelation("relation.remove", childId, childType, parentId, parentType, listener);
    }

    public void deleteRelation(String childId, int childType, long parentId, int parentType, ResultListener<Boolean> listener) {
        changeRelation("relation.remove", childId, childType, parentId, parentType, listener);
    }

    /**
     * The result must hold all three keys as arrays. A missing key gives null from getJSONArray,
     * and toJavaList then cannot be called on it. An empty array gives an empty list.
     */
    public static RelationBean parseMapResult(Map<String, Object> result) {
        JSONObject relations = new JSONObject(result);
        RelationBean relationBean = new RelationBean();
        relationBean.setBlueMeshRoomBean(relations.getJSONArray("rooms").toJavaList(BlueMeshRoomBean.class));
        relationBean.setBlueMeshGroupBean(relations.getJSONArray("groups").toJavaList(BlueMeshGroupBean.class));
        relationBean.setBlueMeshSubDevBean(relations.getJSONArray("devices").toJavaList(BlueMeshSubDevBean.class));
        return relationBean;
    }

    /**
     * parentId is Object so that both getRelation overloads share one request.
     */
    private void requestRelation(Object parentId, int parentType, ResultListener<Map<String, Object>> listener) {
        asyncRequest("relation.list", postData("parentId", parentId, "parentType", parentType), new TypeReference<Map<String, Object>>() {
        }.getType(), listener);
    }

    /**
     * childId is Object so the long and String overloads share one request, while parentId is
     * always long.
     */
    private void changeRelation(String apiName, Object childId, int childType, long parentId, int parentType, ResultListener<Boolean> listener) {
        asyncRequest(apiName, postData("childId", childId, "childType", childType, "parentId", parentId, "parentType", parentType), Boolean.class, listener);
    }
}
