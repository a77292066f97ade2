package com.tuya.smart.android.device.bean;

import java.util.Random;

/**
 * The sequence (s) and origin (o) of the frames sent to one target. o is drawn once; s advances
 * with each SAdd and stays within two bytes.
 */
public class SandO {

    private int s;
    private final int o;

    public SandO() {
        o = new Random().nextInt(0x10000);
    }

    public synchronized void SAdd() {
        s = (s + 1) & 0xffff;
    }

    public synchronized int getS() {
        return s;
    }

    public int getO() {
        return o;
    }
}
