/*
 * Drives GwTransferService through its AIDL interface with no IPC in between. setUp wraps the
 * service's own binder, so every call runs directly on the caller's thread. Client records each
 * callback as a text event on a blocking queue that next() polls; a client with app id "thrower"
 * records first and then throws RemoteException. Tests register clients, add gateways that point
 * at GatewayStubs or a bare ServerSocket, and check which events each client receives. They cover
 * fan-out, one link per gateway, and how the service drops or gets past clients that throw, die or
 * block.
 */
package com.tuya.smart.android.hardware.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.tuya.smart.android.hardware.ITransferAidlInterface;
import com.tuya.smart.android.hardware.ITransferServiceAidlInterface;
import com.tuya.smart.android.hardware.intranet.bean.HgwBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class GwTransferServiceTest {

    private ServiceController<GwTransferService> controller;
    private ITransferServiceAidlInterface service;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(GwTransferService.class).create();
        // asInterface on a local binder returns the Stub itself, so service calls run on the test
        // thread.
        service = ITransferServiceAidlInterface.Stub.asInterface(controller.get().onBind(null));
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void servesGatewaysToItsClients() throws Exception {
        Client client = new Client("a");
        Client other = new Client("b");
        service.registerCallback(client);
        service.registerCallback(other);
        // Two gateways on the LAN at once, each on its own address; gw2 (3.2) is a hub with two devices.
        GatewayStub gateway = new GatewayStub("gw1", "3.1", 1, 0, "{'gw1':{'1':true}}").start(16666, 16668);
        GatewayStub hub = new GatewayStub("gw2", "3.2", 1, 0, "{'d1':{'1':true},'d2':{'1':false}}").start(16666, 16668);
        try {
            // The link opens to the stub's own address, and each registered client gets gwOn.
            service.addGw(gw("gw1", "3.1", gateway.getIp()));
            assertEquals("on gw1", client.next());
            service.addGw(gw("gw2", "3.2", hub.getIp()));
            assertEquals("on gw2", client.next());
            assertEquals("gw1", service.getGw("gw1").getGwId());
            // Both gateways are listed while both links are up.
            assertEquals(2, service.queryGw().size());

            // true means the command was sent. The response reports gw1's dps after the change.
            assertTrue(service.control("gw1", "u", "gw1", GatewayStub.CONTROL, "{\"devId\":\"gw1\",\"dps\":{\"1\":false}}"));
            assertEquals("response gw1 gw1 {\"1\":false}", client.next());
            // The stub adds dp 2 to d2's existing dps, so the binary response carries both values.
            assertTrue(service.controlByBinary("gw2", "u", "d2", GatewayStub.CONTROL, "{\"devId\":\"d2\",\"dps\":{\"2\":5}}".getBytes(StandardCharsets.UTF_8)));
            assertEquals("binary gw2 {\"devId\":\"d2\",\"dps\":{\"1\":false,\"2\":5}}", client.next());

            service.deleteGw("gw2");
            assertNull(service.getGw("gw2"));
        } finally {
            gateway.stop();
            hub.stop();
        }
        // Stopping gw1's stub ends its link, and clients get gwOff.
        assertEquals("off gw1", client.next());
        // With no link left, control returns false.
        assertFalse(service.control("gw1", "u", "gw1", GatewayStub.CONTROL, "{\"dps\":{\"1\":true}}"));

        // Removes other by its app id, so only client hears close. closeService also stops the
        // service itself, as the last check shows.
        service.unRegisterCallback("b");
        assertEquals("2.1", service.getServiceVersion());
        service.closeService();
        assertEquals("close", client.next());
        assertTrue(other.events.stream().noneMatch("close"::equals));
        assertEquals(GwTransferService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void opensOneLinkPerGatewayAndDropsClientsThatThrow() throws Exception {
        Client client = new Client("a");
        Client throwing = new Client("thrower");
        // Registered first, so it is called before client each time.
        service.registerCallback(throwing);
        service.registerCallback(client);
        // control for a gateway that was never added returns false.
        assertFalse(service.control("gw1", "u", "gw1", GatewayStub.CONTROL, "{}"));
        // A bare socket with backlog 1 listens on the loopback port the service connects to.
        try (ServerSocket gateway = new ServerSocket(16668, 1, InetAddress.getLoopbackAddress())) {
            service.addGw(gw("gw1", "3.1", "127.0.0.1"));
            // A repeated addGw for the same gateway must not open a second link.
            service.addGw(gw("gw1", "3.1", "127.0.0.1"));
            try (Socket link = gateway.accept()) {
                assertEquals("on gw1", client.next());
                service.addGw(gw("gw1", "3.1", "127.0.0.1"));
                // A SocketTimeoutException here is the passing path; reaching the AssertionError
                // means a second link was opened.
                gateway.setSoTimeout(1000);
                gateway.accept();
                throw new AssertionError("a second link");
            } catch (SocketTimeoutException expected) {
                // try-with-resources closes the accepted link before this catch runs, so gwOff
                // follows.
                assertEquals("off gw1", client.next());
            }
        }
        // The thrower was dropped on its first call, so it never saw off; client, registered after
        // it, still got both events.
        assertEquals("[on gw1]", throwing.events.toString());
    }

    @Test
    public void aClientThatDiesWhileAnotherGatewayReportsClosesNoLink() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Blocks in its first response, holding gw1's report thread in the middle of the client list.
        Client slow = new Client("slow") {
            public void response(String gwId, String devId, int type, int seq, int code, String data) {
                // Only the first response blocks; later ones return at once.
                if (entered.getCount() > 0) {
                    entered.countDown();
                    try {
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that await cleared.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        Client client = new Client("a");
        service.registerCallback(slow);
        service.registerCallback(client);
        GatewayStub gateway = new GatewayStub("gw1", "3.1", 1, 0, "{'gw1':{'1':true}}").start(16666, 16668);
        GatewayStub hub = new GatewayStub("gw2", "3.1", 1, 0, "{'d1':{'1':true},'d2':{'1':false}}").start(16666, 16668);
        try {
            service.addGw(gw("gw1", "3.1", gateway.getIp()));
            service.addGw(gw("gw2", "3.1", hub.getIp()));
            // The two on events can arrive in either order, so they are compared as sets.
            assertEquals(Set.of("on gw1", "on gw2"), Set.of(client.next(), client.next()));
            service.registerCallback(new Client("thrower"));

            // Empty dps change nothing, so each response carries the device's current dps.
            String query = "{\"devId\":\"%s\",\"dps\":{}}";
            assertTrue(service.control("gw1", "u", "gw1", GatewayStub.CONTROL, String.format(query, "gw1")));
            // gw1's report thread is now held inside slow.
            assertTrue(entered.await(5, TimeUnit.SECONDS));
            // gw2 reports both its devices on its own thread; the thrower is dropped after the first.
            assertTrue(service.control("gw2", "u", "gw2", GatewayStub.CONTROL, String.format(query, "gw2")));
            // These arrive while gw1's thread is still held, so delivering one gateway's reports
            // does not wait on another's.
            assertEquals("response gw2 d1 {\"1\":true}", client.next());
            assertEquals("response gw2 d2 {\"1\":false}", client.next());
            release.countDown();

            // gw1's held response reaches client once slow returns.
            assertEquals("response gw1 gw1 {\"1\":true}", client.next());
            // Both links still answer after the thrower was dropped during gw2's report, so
            // dropping it closed neither link.
            assertTrue(service.control("gw1", "u", "gw1", GatewayStub.CONTROL, String.format(query, "gw1")));
            assertEquals("response gw1 gw1 {\"1\":true}", client.next());
            assertTrue(service.control("gw2", "u", "d1", GatewayStub.CONTROL, String.format(query, "d1")));
            assertEquals("response gw2 d1 {\"1\":true}", client.next());
        } finally {
            // Released again so slow is not left waiting if an assertion failed; counting down a
            // latch already at zero does nothing.
            release.countDown();
            gateway.stop();
            hub.stop();
        }
    }

    @Test
    public void clientsThatFailLeaveTheOthersServed() throws Exception {
        // A dead client can't give its app id; unregistering "b", and closing, still go past it.
        Client b = new Client("b");
        Client dead = new Client("dead") {
            public String getAppId() throws RemoteException {
                throw new DeadObjectException();
            }
        };
        // dead comes first, so unregistering "b" has to get past its failing getAppId.
        service.registerCallback(dead);
        service.registerCallback(b);
        service.unRegisterCallback("b");
        Client c = new Client("c");
        service.registerCallback(dead);
        service.registerCallback(c);
        // close still reaches c although dead is registered twice.
        service.closeService();
        assertEquals("close", c.next());
        // A client's own exception comes back through a binder call; it ends gw1's link. The
        // service is one of its own, as a lock left held would stop destroy() as well.
        ServiceController<GwTransferService> own = Robolectric.buildService(GwTransferService.class).create();
        // Its own binder, wrapped locally like the shared one.
        ITransferServiceAidlInterface served = ITransferServiceAidlInterface.Stub.asInterface(own.get().onBind(null));
        Client client = new Client("a");
        served.registerCallback(client);
        served.registerCallback(new Client("failing") {
            public void gwOn(HgwBean gw) {
                throw new IllegalStateException("not ready");
            }
        });
        GatewayStub gateway = new GatewayStub("gw1", "3.1", 1, 0, "{'gw1':{'1':true}}").start(16666, 16668);
        try {
            served.addGw(gw("gw1", "3.1", gateway.getIp()));
            // client, registered first, gets gwOn; the failing client's exception then ends the
            // link, and gwOff follows.
            assertEquals("on gw1", client.next());
            assertEquals("off gw1", client.next());
            // Other threads still get the service's lock.
            assertEquals(0, ForkJoinPool.commonPool().submit(served::queryGw).get(5, TimeUnit.SECONDS).size());
        } finally {
            gateway.stop();
        }
        own.destroy();
        // b was unregistered before any event was sent, so it saw nothing, not even close.
        assertTrue(b.events.isEmpty());
    }

    private static HgwBean gw(String gwId, String version, String ip) {
        HgwBean gw = new HgwBean();
        gw.setGwId(gwId);
        gw.setIp(ip);
        gw.setVersion(version);
        // 1 is ActiveEnum.ACTIVED's value.
        gw.setActive(1);
        return gw;
    }

    private static class Client extends ITransferAidlInterface.Stub {
        /**
         * A blocking queue, so next() can wait for events the service delivers on its own threads.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        private final String appId;

        Client(String appId) {
            this.appId = appId;
        }

        String next() throws InterruptedException {
            // null after 5 s with no event, which then fails the caller's assertEquals.
            return events.poll(5, TimeUnit.SECONDS);
        }

        private void add(String event) throws RemoteException {
            // Records before throwing, so a thrower's events show the call it was dropped on.
            events.add(event);
            if (appId.equals("thrower")) {
                throw new RemoteException("gone");
            }
        }

        public void gwOn(HgwBean gw) throws RemoteException {
            add("on " + gw.getGwId());
        }

        public void gwOff(HgwBean gw) throws RemoteException {
            add("off " + gw.getGwId());
        }

        public void response(String gwId, String devId, int type, int seq, int code, String data) throws RemoteException {
            add("response " + gwId + " " + devId + " " + data);
        }

        public void responseByBinary(String gwId, String devId, int type, int seq, int code, byte[] data) throws RemoteException {
            add("binary " + gwId + " " + new String(data, StandardCharsets.UTF_8));
        }

        public String getAppId() throws RemoteException {
            return appId;
        }

        public void closeService() throws RemoteException {
            add("close");
        }
    }
}
