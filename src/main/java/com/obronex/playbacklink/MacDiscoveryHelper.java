/*
 * Finds a Mac running the Playback.mac service on the local network in two ways. The first is
 * continuous NSD (DNS-SD) browsing for the service type. The second is an on-demand search that
 * tries a saved mDNS hostname and then sweeps the local subnet. Both ways record each hit in
 * LinkConfig's discovered list and then call the optional callback on an NSD or worker thread, not
 * the main thread. start, stop and restart share the discovering flag and a multicast lock that is
 * held only while browsing. verifyPlaybackMac is the common check: an HTTP ping whose JSON reply
 * must name the app.
 */
package com.obronex.playbacklink;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class MacDiscoveryHelper {

    public interface Callback {
        void onMacDiscovered(LinkConfig.DiscoveredMac mac);
    }

    private static final String TAG = "PlaybackMacDiscovery";
    private static final String SERVICE_TYPE = "_playback-mac._tcp.";

    private final Context appContext;
    private final WifiManager wifiManager;
    private final NsdManager nsdManager;
    private final Callback callback;

    /**
     * Lets only one findPairedMacAsync search run at a time. A call made while one is running
     * returns at once and is not queued.
     */
    private final AtomicBoolean subnetScanRunning = new AtomicBoolean(false);
    private NsdManager.DiscoveryListener discoveryListener;
    /**
     * Set as soon as discoverServices returns and updated again from the listener callbacks. start
     * ignores calls while it is true.
     */
    private boolean discovering = false;
    private WifiManager.MulticastLock multicastLock;

    public MacDiscoveryHelper(Context context, Callback callback) {
        // Using the application context keeps the helper from holding on to an Activity. Either
        // system service may be null, and later code checks for that.
        appContext = context.getApplicationContext();
        nsdManager = (NsdManager) appContext.getSystemService(Context.NSD_SERVICE);
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        this.callback = callback;
    }

    public synchronized void start() {
        // Does nothing if browsing is already active or NSD is unavailable. The multicast lock is
        // taken first because Wi-Fi drivers commonly filter multicast packets without it.
        if (discovering || nsdManager == null) return;
        acquireMulticastLock();
        // A new listener is built on each start and kept in a field, because stop must pass this
        // same instance to stopServiceDiscovery.
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // Every failure or stop path releases the lock, so the Wi-Fi radio does not stay
                // in multicast mode.
                discovering = false;
                releaseMulticastLock();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                discovering = false;
                releaseMulticastLock();
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                discovering = true;
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                discovering = false;
                releaseMulticastLock();
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                if (!serviceInfo.getServiceType().contains("_playback-mac")) return;
                try {
                    // Each found service is resolved on its own. A failed resolve is only logged
                    // and is not retried unless the service is reported again.
                    nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo s, int errorCode) {
                            Log.d(TAG, "Resolve failed: " + errorCode);
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo s) {
                            InetAddress host = s.getHost();
                            if (host == null) return;
                            String hostName = host.getHostAddress();
                            // Only IPv4 results are kept, matching the IPv4-only subnet sweep. An
                            // IPv6-only resolution is dropped.
                            if (!(host instanceof Inet4Address) || hostName == null) return;
                            LinkConfig.DiscoveredMac mac = new LinkConfig.DiscoveredMac(
                                    s.getServiceName(), hostName, s.getPort());
                            // The entry is recorded before the callback, so a callback that reads
                            // getDiscoveredMacs already sees it.
                            LinkConfig.addOrUpdateDiscoveredMac(mac);
                            if (callback != null) callback.onMacDiscovered(mac);
                        }
                    });
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }
        };
        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            // Setting the flag here, instead of waiting for onDiscoveryStarted, makes a second
            // start that arrives before that callback a no-op.
            discovering = true;
        } catch (Exception e) {
            discovering = false;
            releaseMulticastLock();
        }
    }

    public synchronized void stop() {
        // The lock is released before the early return, so stop also clears a lock held after a
        // start whose discovery never began.
        releaseMulticastLock();
        if (!discovering || nsdManager == null || discoveryListener == null) return;
        try {
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (Exception ignored) {
        }
        // Cleared even when stopServiceDiscovery threw, so a later start can try again.
        discovering = false;
    }

    public synchronized void restart() {
        stop();
        start();
    }

    public synchronized void releaseMulticastLock() {
        try {
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
        } catch (Exception ignored) {
        }
    }

    private synchronized void acquireMulticastLock() {
        try {
            if (wifiManager == null) return;
            if (multicastLock == null) {
                multicastLock =
                        wifiManager.createMulticastLock("PlaybackLinkNSD");
                // Without reference counting, one release frees the lock no matter how many
                // acquires came before, and the isHeld check keeps acquire from repeating.
                multicastLock.setReferenceCounted(false);
            }
            if (!multicastLock.isHeld()) multicastLock.acquire();
        } catch (Exception ignored) {
        }
    }

    // Tries the saved mDNS host first, then probes every address of the local /24.
    public void findPairedMacAsync(int port, String token, String mdnsHost) {
        // compareAndSet checks and claims the flag in one atomic step. The finally block clears it
        // on every exit, including early returns and exceptions.
        if (!subnetScanRunning.compareAndSet(false, true)) return;

        new Thread(() -> {
            try {
                if (mdnsHost != null && !mdnsHost.isEmpty()) {
                    try {
                        // Each IPv4 address of the mDNS name is checked with the token. The first
                        // success is recorded under the mDNS name and ends the whole search,
                        // skipping the sweep. A lookup error falls through to the sweep.
                        for (InetAddress address : InetAddress.getAllByName(mdnsHost)) {
                            if (!(address instanceof Inet4Address)) continue;
                            String host = address.getHostAddress();
                            if (host == null) continue;
                            if (verifyPlaybackMac(host, port, token)) {
                                LinkConfig.DiscoveredMac mac =
                                        new LinkConfig.DiscoveredMac(mdnsHost, host, port);
                                LinkConfig.addOrUpdateDiscoveredMac(mac);
                                if (callback != null) callback.onMacDiscovered(mac);
                                return;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                String myIp = findLocalWiFiIPv4();
                if (myIp == null) return;
                int dot = myIp.lastIndexOf('.');
                if (dot <= 0) return;

                String prefix = myIp.substring(0, dot + 1);
                AtomicBoolean found = new AtomicBoolean(false);
                // 32 workers share about 253 tasks. Once one Mac is verified, the found flag makes
                // the queued tasks return straight away.
                ExecutorService pool = Executors.newFixedThreadPool(32);
                int scanPort = port > 0 ? port : 48291;

                for (int i = 1; i <= 254; i++) {
                    String ip = prefix + i;
                    if (ip.equals(myIp)) continue;
                    pool.execute(() -> {
                        if (found.get()) return;
                        // Quick TCP probe before the slower HTTP check.
                        try (Socket socket = new Socket()) {
                            // A 280 ms connect timeout makes closed or silent addresses fail fast,
                            // before any HTTP request is made.
                            socket.connect(new InetSocketAddress(ip, scanPort), 280);
                        } catch (Exception e) {
                            return;
                        }
                        if (found.get()) return;
                        // compareAndSet after verification means only one host is reported, even
                        // if two verify at the same moment.
                        if (verifyPlaybackMac(ip, scanPort, token)
                                && found.compareAndSet(false, true)) {
                            String name = LinkConfig.getMacNamePref(appContext);
                            // Uses the stored Mac name if one exists, otherwise a fixed label.
                            if (name.isEmpty()) name = "Playback.mac";
                            LinkConfig.DiscoveredMac mac =
                                    new LinkConfig.DiscoveredMac(name, ip, scanPort);
                            LinkConfig.addOrUpdateDiscoveredMac(mac);
                            if (callback != null) callback.onMacDiscovered(mac);
                        }
                    });
                }

                pool.shutdown();
                // Waits at most 4.5 s for the sweep. shutdownNow then drops any tasks still queued
                // and interrupts those still running.
                pool.awaitTermination(4500, TimeUnit.MILLISECONDS);
                pool.shutdownNow();
            } catch (Exception ignored) {
            } finally {
                subnetScanRunning.set(false);
            }
        }, "PlaybackSubnetScan").start();
    }

    public static boolean verifyPlaybackMac(String host, int port, String token) {
        // The token only goes to a host that first answers as Playback.mac without it (token null).
        if (token != null && !token.isEmpty() && !verifyPlaybackMac(host, port, null)) return false;
        HttpURLConnection connection = null;
        try {
            String query = "";
            if (token != null && !token.isEmpty()) {
                // The token is URL-encoded into the query string and is also sent in a header.
                query =
                        "?token="
                                + URLEncoder.encode(
                                        token, StandardCharsets.UTF_8.name());
            }
            URL url = new URL("http://" + host + ":" + port + "/v1/ping" + query);
            connection = (HttpURLConnection) url.openConnection();
            // Short timeouts keep each scan worker busy for under about 1.3 s per request.
            connection.setConnectTimeout(600);
            connection.setReadTimeout(700);
            if (token != null && !token.isEmpty()) {
                connection.setRequestProperty("X-Playback-Token", token);
            }
            // Any status other than 200 counts as a failed check.
            if (connection.getResponseCode() != 200) return false;

            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            JSONObject json =
                    new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            // The app field must equal "Playback.mac". With a null token the paired flag is not
            // checked. With an empty token a missing paired field counts as true. With a non-empty
            // token the reply must contain paired set to true.
            return "Playback.mac".equals(json.optString("app"))
                    && (token == null || json.optBoolean("paired", token.isEmpty()));
        } catch (Exception ignored) {
            // A network error, bad JSON or a timeout all become false, so the scan simply moves on
            // to the next address.
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Prefers a Wi-Fi interface; otherwise the first other non-loopback IPv4 address.
    private static String findLocalWiFiIPv4() {
        try {
            Enumeration<NetworkInterface> interfaces =
                    NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return null;
            String fallback = null;
            for (NetworkInterface iface : Collections.list(interfaces)) {
                // Interfaces that are down, loopback or virtual sub-interfaces are skipped.
                if (!iface.isUp() || iface.isLoopback() || iface.isVirtual()) {
                    continue;
                }
                String name = iface.getName().toLowerCase();
                for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                    if (!(address instanceof Inet4Address) || address.isLoopbackAddress()) {
                        continue;
                    }
                    String host = address.getHostAddress();
                    if (host == null) continue;
                    // The first IPv4 address on an interface whose name starts with wlan or wifi
                    // is returned at once. Otherwise the first address seen on any other interface
                    // is kept as the fallback.
                    if (name.startsWith("wlan") || name.startsWith("wifi")) {
                        return host;
                    }
                    if (fallback == null) fallback = host;
                }
            }
            return fallback;
        } catch (Exception e) {
            // Returning null here makes the caller skip the subnet sweep.
            return null;
        }
    }
}
