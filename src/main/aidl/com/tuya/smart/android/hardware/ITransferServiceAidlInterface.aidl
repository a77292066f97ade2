package com.tuya.smart.android.hardware;

import com.tuya.smart.android.hardware.ITransferAidlInterface;
import com.tuya.smart.android.hardware.intranet.bean.HgwBean;

interface ITransferServiceAidlInterface {

    void registerCallback(ITransferAidlInterface transferAidlInterface);

    void addGw(in HgwBean gw);

    void deleteGw(String gwId);

    HgwBean getGw(String gwId);

    List<HgwBean> queryGw();

    boolean control(String gwId, String uid, String devId, int protocol, String dpValue);

    boolean controlByBinary(String gwId, String uid, String devId, int type, in byte[] dataBinary);

    void unRegisterCallback(String appId);

    String getServiceVersion();

    void closeService();
}
