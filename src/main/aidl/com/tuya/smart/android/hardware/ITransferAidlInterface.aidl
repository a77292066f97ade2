package com.tuya.smart.android.hardware;

import com.tuya.smart.android.hardware.intranet.bean.HgwBean;

interface ITransferAidlInterface {

    void gwOn(in HgwBean gw);

    void gwOff(in HgwBean gw);

    void response(String gwId, String devId, int type, int seq, int code, String data);

    void responseByBinary(String gwId, String devId, int type, int seq, int code, in byte[] dataBinary);

    String getAppId();

    void closeService();
}
