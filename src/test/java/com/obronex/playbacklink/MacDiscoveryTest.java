/*
 * Checks three ways the service finds the Mac: an mDNS answer, a subnet scan when nothing is
 * saved, and a saved mDNS host tried before the scan. It also checks the ping rules of
 * MacDiscoveryHelper.verifyPlaybackMac. Each discovery case binds a MacPeer server, starts the
 * service and waits for the hello on the socket. It then reads the saved host and port back from
 * LinkConfig. Teardown disconnects the service and shuts the server, so no socket outlives a case.
 */
package com.obronex.playbacklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Finding the Mac. Runs inside the playbacklink namespace, where the phone's /24 is 10.77.0.0/24. */
@RunWith(RobolectricTestRunner.class)
public class MacDiscoveryTest {

    private final MacPeer mac = new MacPeer();
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaBridgeService service;

    @Before
    public void setUp() {
        // The connection state lives outside any one service, so it is cleared before each case to
        // keep an earlier connected flag from leaking in.
        LinkConfig.setConnectionState(false, "");
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.onListenerDisconnected();
        mac.stop();
    }

    private void awaitConnectedTo(String host, int port) throws Exception {
        // A hello reaching the Mac proves a socket opened. The host and port saved in LinkConfig
        // then show which address discovery picked.
        mac.await(m -> m.contains("\"type\":\"hello\""));
        assertEquals(host, LinkConfig.getHost(app));
        assertEquals(port, LinkConfig.getPort(app));
    }

    @Test
    public void findsTheMacThatMdnsAdvertises() throws Exception {
        // Port 0 lets the system choose a free port, read back with getPort().
        mac.server.start(InetAddress.getByName("127.0.0.1"), 0);
        NsdServiceInfo advertised = new NsdServiceInfo();
        advertised.setServiceName("Studio Mac");
        advertised.setServiceType("_playback-mac._tcp");
        advertised.setHost(InetAddress.getByName("127.0.0.1"));
        advertised.setPort(mac.server.getPort());
        service = MacPeer.startService();
        // A fresh set means every discovery and resolve listener the service has registered so far
        // hears of the Mac once.
        MacPeer.answerMdns(advertised, new HashSet<>());
        awaitConnectedTo("127.0.0.1", mac.server.getPort());
        assertTrue(LinkConfig.getDiscoveredMacs().stream().anyMatch(found -> found.name.equals("Studio Mac")));
    }

    @Test
    public void scansTheSubnetWhenNoHostIsSaved() throws Exception {
        mac.server.start(InetAddress.getByName("10.77.0.1"), 48291);
        service = MacPeer.startService();
        awaitConnectedTo("10.77.0.1", 48291);
    }

    @Test
    public void triesTheSavedMdnsHostBeforeTheScan() throws Exception {
        // Listening on every address, the Mac could be found by the scan too, on 10.77.0.1.
        mac.server.start(InetAddress.getByName("0.0.0.0"), 0);
        LinkConfig.saveConnection(app, "", mac.server.getPort(), "");
        LinkConfig.saveMacIdentity(app, "localhost", "");
        service = MacPeer.startService();
        awaitConnectedTo("127.0.0.1", mac.server.getPort());
    }

    @Test
    public void pingRules() throws Exception {
        mac.server.start(InetAddress.getByName("127.0.0.1"), 0);
        int port = mac.server.getPort();
        // A valid Mac costs two requests: a /v1/ping, then a second request carrying the token
        // header.
        assertTrue(MacDiscoveryHelper.verifyPlaybackMac("127.0.0.1", port, "t0ken"));
        assertEquals("/v1/ping", mac.server.takeRequest().getPath());
        assertEquals("t0ken", mac.server.takeRequest().getHeader("X-Playback-Token"));

        // Another device on the port never gets the token.
        mac.ping = "{\"app\":\"Other.app\",\"paired\":true}";
        assertFalse(MacDiscoveryHelper.verifyPlaybackMac("127.0.0.1", port, "t0ken"));
        assertEquals("/v1/ping", mac.server.takeRequest().getPath());
        // Three requests in all: two from the first call and only one for Other.app, so the
        // token-bearing second request was never sent there.
        assertEquals(3, mac.server.getRequestCount());
        mac.ping = "{\"app\":\"Playback.mac\",\"paired\":false}";
        // A reply from Playback.mac that is not paired is refused, and so is a 401 from a paired
        // one.
        assertFalse(MacDiscoveryHelper.verifyPlaybackMac("127.0.0.1", port, "t0ken"));
        mac.ping = "{\"app\":\"Playback.mac\",\"paired\":true}";
        mac.pingCode = 401;
        assertFalse(MacDiscoveryHelper.verifyPlaybackMac("127.0.0.1", port, "t0ken"));
    }
}
