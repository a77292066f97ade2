package com.tuya.smart.security.hardware.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

public class HardwareUtil {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    public static byte[] bulidTuyaFrame(int type, String data) {
        return bulidTuyaFrame(type, data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A LAN frame: type, sequence, payload length (4-byte big-endian ints each), the payload, then
     * the CRC32 of all that before it as a 4-byte int.
     */
    public static byte[] bulidTuyaFrame(int type, byte[] data) {
        ByteBuffer frame = ByteBuffer.allocate(16 + data.length);
        frame.putInt(type).putInt(SEQUENCE.incrementAndGet()).putInt(data.length).put(data);
        CRC32 crc = new CRC32();
        crc.update(frame.array(), 0, frame.position());
        frame.putInt((int) crc.getValue());
        return frame.array();
    }
}
