// A plain stand-in of a LAN gateway device on 127.0.0.1, for the tests and the start. It announces
// itself over UDP every half second (its HgwBean as JSON: gwId, ip, version, active, mode), accepts
// TCP links and keeps the dps of its one device (devId == gwId). A control frame's dps are applied and
// the new dps reported; any other frame is a dp query and is answered with the dps.
// Frame: type, sequence, payload length (4-byte big-endian ints), payload, CRC32 of all that (4 bytes).
package stub.gateway;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class GatewayStub {

    public static final int CONTROL = 7;
    public static final int REPORT = 8;

    private final JSONObject announcement = new JSONObject();
    private final JSONObject dps;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();

    public GatewayStub(String gwId, String version, int active, int mode, Map<String, Object> dps) {
        announcement.put("gwId", gwId);
        announcement.put("ip", InetAddress.getLoopbackAddress().getHostAddress());
        announcement.put("version", version);
        announcement.put("active", active);
        announcement.put("mode", mode);
        this.dps = new JSONObject(new LinkedHashMap<>(dps));
    }

    /**
     * Listens on tcpPort (0: any free port) and announces itself to udpPort.
     */
    public GatewayStub start(int udpPort, int tcpPort) throws IOException {
        ServerSocket server = new ServerSocket(tcpPort, 5, InetAddress.getLoopbackAddress());
        DatagramSocket udp = new DatagramSocket();
        open.add(server);
        open.add(udp);
        daemon(() -> {
            byte[] data = announcement.toJSONString().getBytes(StandardCharsets.UTF_8);
            while (!udp.isClosed()) {
                try {
                    udp.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), udpPort));
                    Thread.sleep(500);
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        });
        daemon(() -> {
            try {
                while (true) {
                    Socket link = server.accept();
                    open.add(link);
                    daemon(() -> serve(link));
                }
            } catch (IOException e) {
                // stopped
            }
        });
        return this;
    }

    public JSONObject getDps() {
        synchronized (dps) {
            return new JSONObject(new LinkedHashMap<>(dps));
        }
    }

    public void stop() {
        for (Closeable closeable : open) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void serve(Socket link) {
        try (link) {
            CRC32 crc = new CRC32();
            DataInputStream in = new DataInputStream(new CheckedInputStream(new BufferedInputStream(link.getInputStream()), crc));
            DataOutputStream out = new DataOutputStream(link.getOutputStream());
            while (true) {
                crc.reset();
                int type = in.readInt();
                int seq = in.readInt();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if ((int) crc.getValue() != in.readInt()) {
                    continue;
                }
                JSONObject report = new JSONObject(true);
                report.put("devId", announcement.getString("gwId"));
                synchronized (dps) {
                    if (type == CONTROL) {
                        dps.putAll(JSONObject.parseObject(new String(payload, StandardCharsets.UTF_8)).getJSONObject("dps"));
                    }
                    report.put("dps", new LinkedHashMap<>(dps));
                }
                byte[] data = report.toJSONString().getBytes(StandardCharsets.UTF_8);
                ByteBuffer frame = ByteBuffer.allocate(16 + data.length).putInt(REPORT).putInt(seq).putInt(data.length).put(data);
                crc.reset();
                crc.update(frame.array(), 0, frame.position());
                out.write(frame.putInt((int) crc.getValue()).array());
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // the link ended, or its payload was not JSON
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "GatewayStub");
        thread.setDaemon(true);
        thread.start();
    }
}
