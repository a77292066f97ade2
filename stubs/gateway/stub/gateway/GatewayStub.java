// A plain stand-in of a LAN gateway device, for the tests and the start. Each one has its own loopback
// address (127.0.0.2, .3, ...), announces itself over UDP every half second (its HgwBean as JSON: gwId,
// ip, version, active, mode), accepts TCP links there and keeps the dps of each device it holds (a Wi-Fi
// device holds itself: devId == gwId). A control frame's dps are applied to its devId and that device's
// dps reported; any other frame is a dp query for its devId, and a query for the gateway's own id is
// answered with one report per device.
// Frame: type, sequence, payload length (4-byte big-endian ints), payload, CRC32 of all that (4 bytes).
package stub.gateway;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class GatewayStub {

    public static final int CONTROL = 7;
    public static final int REPORT = 8;

    private static final AtomicInteger LAST_HOST = new AtomicInteger(1);

    private final JSONObject announcement = new JSONObject();
    private final JSONObject devices;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();

    /**
     * @param devices each device's dps by devId, as JSON
     */
    public GatewayStub(String gwId, String version, int active, int mode, String devices) {
        announcement.put("gwId", gwId);
        announcement.put("ip", "127.0.0." + (LAST_HOST.getAndUpdate(host -> host % 253 + 1) + 1));
        announcement.put("version", version);
        announcement.put("active", active);
        announcement.put("mode", mode);
        this.devices = JSONObject.parseObject(devices, Feature.OrderedField);
    }

    public String getIp() {
        return announcement.getString("ip");
    }

    /**
     * Listens on tcpPort (0: any free port) and announces itself to udpPort of its own address, which a
     * LAN broadcast reaches too.
     */
    public GatewayStub start(int udpPort, int tcpPort) throws IOException {
        InetAddress address = InetAddress.getByName(getIp());
        ServerSocket server = new ServerSocket(tcpPort, 5, address);
        DatagramSocket udp = new DatagramSocket(0, address);
        open.add(server);
        open.add(udp);
        daemon(() -> {
            byte[] data = announcement.toJSONString().getBytes(StandardCharsets.UTF_8);
            while (!udp.isClosed()) {
                try {
                    udp.send(new DatagramPacket(data, data.length, address, udpPort));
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

    public JSONObject getDps(String devId) {
        synchronized (devices) {
            return new JSONObject(new LinkedHashMap<>(devices.getJSONObject(devId)));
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
                JSONObject request = JSONObject.parseObject(new String(payload, StandardCharsets.UTF_8));
                String devId = request.getString("devId");
                synchronized (devices) {
                    if (type == CONTROL && devices.containsKey(devId)) {
                        devices.getJSONObject(devId).putAll(request.getJSONObject("dps"));
                    }
                    for (String id : devices.containsKey(devId) ? List.of(devId)
                            : announcement.getString("gwId").equals(devId) ? devices.keySet() : List.<String>of()) {
                        report(out, seq, id);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // the link ended, or its payload was not JSON
        }
    }

    private void report(DataOutputStream out, int seq, String devId) throws IOException {
        JSONObject report = new JSONObject(true);
        report.put("devId", devId);
        report.put("dps", devices.getJSONObject(devId));
        byte[] data = report.toJSONString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(16 + data.length).putInt(REPORT).putInt(seq).putInt(data.length).put(data);
        CRC32 crc = new CRC32();
        crc.update(frame.array(), 0, frame.position());
        out.write(frame.putInt((int) crc.getValue()).array());
        out.flush();
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "GatewayStub");
        thread.setDaemon(true);
        thread.start();
    }
}
