/*
 * Immutable value for one decoded gateway frame, built by TCPConnect. Text links fill devId and
 * data from the frame's JSON and leave dataBinary null. Binary links put the gateway id in devId
 * and leave data null. code is 0 when the frame's CRC32 matched and 1 otherwise, and then no
 * payload is carried.
 */
package com.tuya.smart.android.hardware.intranet.api.response;

/**
 * One frame from a gateway: data for a text gateway, dataBinary for a binary one.
 */
public class HResponse {

    private final String gwId;

    private final String devId;

    private final int type;

    private final int seq;

    private final int code;

    private final String data;

    private final byte[] dataBinary;

    public HResponse(String gwId, String devId, int type, int seq, int code, String data, byte[] dataBinary) {
        this.gwId = gwId;
        this.devId = devId;
        this.type = type;
        this.seq = seq;
        this.code = code;
        this.data = data;
        this.dataBinary = dataBinary;
    }

    public String getGwId() {
        return gwId;
    }

    public String getDevId() {
        return devId;
    }

    public int getType() {
        return type;
    }

    public int getSeq() {
        return seq;
    }

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    /**
     * Returns the stored array itself, the same one the constructor received.
     */
    public byte[] getDataBinary() {
        return dataBinary;
    }
}
