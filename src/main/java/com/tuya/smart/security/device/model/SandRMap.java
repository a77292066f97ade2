package com.tuya.smart.security.device.model;

import com.tuya.smart.android.device.bean.SandO;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One SandO per target id, kept for the life of the process.
 */
public class SandRMap {

    private static final SandRMap INSTANCE = new SandRMap();

    private final ConcurrentHashMap<String, SandO> map = new ConcurrentHashMap<>();

    public static SandRMap getInstance() {
        return INSTANCE;
    }

    public SandO get(String id) {
        return map.get(id);
    }

    public void put(String id, SandO sandO) {
        map.put(id, sandO);
    }
}
