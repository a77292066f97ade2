/*
 * Holds one TCP link to a LAN gateway and is meant to run on its own thread. run() connects, reads
 * length-prefixed frames checked by CRC32 and passes each one to the callback as an HResponse.
 * control() writes raw frames on the same socket from other threads. Text or binary decoding is
 * chosen once per link from the gateway version. onDestroy closes the socket, which ends the read
 * loop, and run() then reports the gateway offline, also when the connect failed and no online was
 * ever reported.
 */
package com.tuya.smart.android.hardware.service;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.TuyaUtil;
import com.tuya.smart.android.hardware.intranet.api.response.HResponse;
import com.tuya.smart.android.hardware.intranet.bean.HgwBean;
import com.tuya.smart.sdk.TuyaSdk;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * The TCP link to one gateway. run() connects to the gateway's ip on the TUYA_GW_TCP_PORT setting,
 * reports online once connected, then reads frames (see HardwareUtil.bulidTuyaFrame) until the
 * socket ends or fails, and reports offline.
 */
public class TCPConnect implements Runnable {

    private static final String TAG = "TCPConnect";

    private final HgwBean mGwBean;

    private final IGwTransferCallback mCallback;

    /**
     * Created unconnected so that onDestroy can close it before or during connect; it serves a
     * single connection.
     */
    private final Socket mSocket = new Socket();

    public TCPConnect(HgwBean gwBean, IGwTransferCallback callback) {
        this.mGwBean = gwBean;
        this.mCallback = callback;
    }

    @Override
    public void run() {
        String gwId = mGwBean.getGwId();
        // Decided once per link: binary links hand raw payloads to onResult3_2, text links parse
        // JSON for onResult.
        boolean binary = TuyaUtil.checkPvVersion(mGwBean.getVersion(), 3.2f);
        try {
            // A missing or non-numeric TUYA_GW_TCP_PORT makes parseInt throw, which lands in the
            // catch and ends the link as offline.
            mSocket.connect(new InetSocketAddress(mGwBean.getIp(), Integer.parseInt(TuyaSdk.getMetaData("TUYA_GW_TCP_PORT"))));
            mCallback.onGwOnlineChanged(gwId, true);
            // The CRC32 sees every byte read through the stream, so resetting it at the top of
            // each frame makes it cover exactly that frame's type, seq, length and payload.
            CRC32 crc = new CRC32();
            DataInputStream in = new DataInputStream(new CheckedInputStream(new BufferedInputStream(mSocket.getInputStream()), crc));
            while (true) {
                crc.reset();
                // Frames are big-endian: 4-byte type, 4-byte seq, 4-byte payload length, the
                // payload, then a 4-byte CRC32, so a 10-byte payload makes a 26-byte frame. End of
                // stream, a closed socket or a negative length throws and ends the loop.
                int type = in.readInt();
                int seq = in.readInt();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                // code 0: the checksum matches; a frame that fails it is passed on without data.
                int code = (int) crc.getValue() == in.readInt() ? 0 : 1;
                if (binary) {
                    // Binary responses carry the gateway id as devId too, since the payload is not
                    // parsed here.
                    mCallback.onResult3_2(new HResponse(gwId, gwId, type, seq, code, null, code == 0 ? payload : null));
                } else {
                    // A frame with a bad checksum yields an empty object, so devId and dps reach
                    // the callback as null next to code 1.
                    JSONObject result = code == 0 ? JSONObject.parseObject(new String(payload, StandardCharsets.UTF_8), Feature.OrderedField) : new JSONObject();
                    mCallback.onResult(new HResponse(gwId, result.getString("devId"), type, seq, code, result.getString("dps"), null));
                }
            }
        } catch (Exception e) {
            L.e(TAG, gwId + ": " + e);
        } finally {
            onDestroy();
        }
        mCallback.onGwOnlineChanged(gwId, false);
    }

    /**
     * synchronized so that frames from several callers are written whole, one after another.
     * Writing before connect or after close throws an IOException, which is only logged.
     */
    public synchronized void control(byte[] frame) {
        try {
            OutputStream out = mSocket.getOutputStream();
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            L.e(TAG, mGwBean.getGwId() + ": " + e);
        }
    }

    /**
     * Closes the socket, which ends run(); a link not yet connected never connects.
     */
    public void onDestroy() {
        try {
            mSocket.close();
        } catch (IOException e) {
            L.e(TAG, e.getMessage());
        }
    }
}
