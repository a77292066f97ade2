/*
 * A gateway's LAN identity: id, ip, protocol version and two integer states. It travels between
 * Android components as a Parcelable. TCPConnect reads the ip to connect and the version to choose
 * text or binary frames.
 */
package com.tuya.smart.android.hardware.intranet.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A gateway as it announces itself on the LAN.
 */
public class HgwBean implements Parcelable {

    private String gwId;

    private String ip;

    private String version;

    private int active;

    private int mode;

    public HgwBean() {
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, so adding or reordering a
     * field must change both methods together.
     */
    protected HgwBean(Parcel in) {
        gwId = in.readString();
        ip = in.readString();
        version = in.readString();
        active = in.readInt();
        mode = in.readInt();
    }

    /**
     * Android uses this to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<HgwBean> CREATOR = new Creator<HgwBean>() {
        @Override
        public HgwBean createFromParcel(Parcel in) {
            return new HgwBean(in);
        }

        @Override
        public HgwBean[] newArray(int size) {
            return new HgwBean[size];
        }
    };

    public String getGwId() {
        return gwId;
    }

    public void setGwId(String gwId) {
        this.gwId = gwId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written to the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(gwId);
        dest.writeString(ip);
        dest.writeString(version);
        dest.writeInt(active);
        dest.writeInt(mode);
    }

    @Override
    public String toString() {
        // Debug text listing all five fields.
        return "HgwBean{gwId=" + gwId + ", ip=" + ip + ", version=" + version + ", active=" + active + ", mode=" + mode + "}";
    }
}
