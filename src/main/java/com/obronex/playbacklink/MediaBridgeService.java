/*
 * Runs as a notification listener that picks the most relevant active media session, turns its
 * metadata and playback state into JSON state messages, and sends them to a paired Mac over a
 * WebSocket, falling back to an HTTP POST when the socket cannot take the message. Startup in
 * onListenerConnected registers the session listener, discovery, a Wi-Fi callback and the socket,
 * then starts a two-second heartbeat on the main-looper handler that pings, reconnects,
 * rediscovers and rescans sessions. Commands from the Mac arrive as WebSocket text or inside HTTP
 * response arrays and all funnel into executeRemoteCommand, which drops repeated ids and drives
 * the session's transport controls or falls back to media key events. The main-looper handler
 * serializes most state changes, while network I/O and JSON building run on a single-thread
 * executor, so sends go out one at a time in submission order.
 */
package com.obronex.playbacklink;

import android.app.Notification;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Captures system playback state (via the notification-access listener) and
 * streams it to the paired Mac over LAN — WebSocket first, then HTTP fallback
 * if the socket is unavailable.  Remote commands from the Mac arrive over the
 * same WebSocket or in the HTTP responses.
 */
public final class MediaBridgeService extends NotificationListenerService {

    /**
     * Set in onListenerConnected and cleared in onListenerDisconnected only while it still points
     * at this instance; volatile so the static entry points, which may be called from other
     * threads, see the latest value.
     */
    private static volatile MediaBridgeService activeInstance;

    /**
     * Main-looper handler that serializes heartbeat ticks, reconnect timers, command execution and
     * controller callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread, so HTTP requests, pings and state sends queue behind one another; one
     * slow request, bounded by its 2.5 s or 3 s timeouts, delays every later send.
     */
    private final ExecutorService ioPool = Executors.newSingleThreadExecutor();
    /**
     * Package name to display label, filled lazily by resolveAppLabel and never evicted.
     */
    private final Map<String, String> appLabelCache = new HashMap<>();
    /**
     * Insertion-ordered ids of recently run commands, so a command seen again with the same id is
     * skipped; capped at 32, oldest removed first.
     */
    private final Set<String> executedCommandIds = new LinkedHashSet<>();

    private MacDiscoveryHelper discoveryHelper;
    private MediaSessionManager sessionManager;
    /**
     * Session currently reported to the Mac; controllerCallback is registered on it and must be
     * unregistered through detachController before it is replaced.
     */
    private MediaController activeController;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback wifiCallback;
    /**
     * Current socket; replaced only through reconnectWebSocket and cleared through closeWebSocket.
     */
    private SimpleWebSocketClient wsClient;

    /**
     * Title|artist|album key of the song whose artwork is cached; when the key changes both cached
     * artwork fields are cleared so artwork is extracted again.
     */
    private String lastArtworkSongKey = "";
    /**
     * At most one of this and cachedArtworkURL is set per song: an encoded bitmap is preferred,
     * and the URL is kept only when no bitmap could be encoded and the URI is http or https.
     */
    private String cachedArtworkBase64;
    private String cachedArtworkURL;

    /**
     * True between onListenerConnected and onListenerDisconnected; the heartbeat, reconnects and
     * discovery stop doing work once it is false.
     */
    private boolean listenerReady;
    /**
     * Prevents stacking several delayed reconnect runs when onClose fires repeatedly.
     */
    private boolean reconnectScheduled;
    /**
     * elapsedRealtime of the last ping or reconnect attempt; shared by both heartbeat branches so
     * switching between them keeps the spacing.
     */
    private long lastPollTicks;
    /**
     * Throttles non-forced discovery to one search every 10 s.
     */
    private long lastAutoDiscoveryTicks;
    /**
     * Time of the last session rescan, used to space rescans while something is playing.
     */
    private long lastSessionScanTicks;

    /**
     * Reports connected only while the listener binding is live, not whether the Mac link is up.
     */
    public static boolean isServiceConnected() {
        return activeInstance != null && activeInstance.listenerReady;
    }

    /**
     * Posts to the main handler so the forced reconnect runs on the same thread as the heartbeat;
     * does nothing when no listener is bound.
     */
    public static void triggerReconnect() {
        MediaBridgeService inst = activeInstance;
        if (inst != null) {
            inst.handler.post(() -> inst.reconnectWebSocket(true));
        }
    }

    /**
     * Forced discovery bypasses the 10 s throttle but still returns early if the link is disabled
     * or a WebSocket is already connected.
     */
    public static void triggerRediscover() {
        MediaBridgeService inst = activeInstance;
        if (inst != null) {
            inst.handler.post(() -> inst.maybeTriggerAutoDiscovery(true));
        }
    }

    /**
     * Called whenever the set of active sessions changes; the list goes straight into the scoring
     * in selectBestController.
     */
    private final MediaSessionManager.OnActiveSessionsChangedListener sessionsListener =
            controllers -> selectBestController(controllers);

    private final MediaController.Callback controllerCallback = new MediaController.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            // Position and play state changes skip artwork, since only a metadata change can bring
            // a new cover.
            pushState(false);
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            // New metadata may mean a new song, so artwork is attached.
            pushState(true);
        }

        @Override
        public void onSessionDestroyed() {
            // The tracked session ended, so rescan and pick another session or report that nothing
            // is playing.
            refreshActiveSessions();
        }
    };

    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs every 2 s on the main handler and reschedules itself at the end; returning here
            // without rescheduling ends the loop until the listener connects again.
            if (!listenerReady) return;

            long now = SystemClock.elapsedRealtime();
            SimpleWebSocketClient client = wsClient;
            boolean connected = client != null && client.isConnected();

            if (connected) {
                // Keep-alive ping over the open socket.
                if (now - lastPollTicks >= 15_000L) {
                    // Example: if the last ping was at 100000 ms, the next goes out on the first
                    // tick at or after 115000 ms.
                    lastPollTicks = now;
                    ioPool.execute(client::sendPing);
                }
            } else {
                // Socket is down — retry connect and scan for the Mac.
                if (now - lastPollTicks >= 2_000L) {
                    lastPollTicks = now;
                    // Without a saved host there is nowhere to connect or poll, so only discovery
                    // runs; discovery itself is throttled to once per 10 s.
                    if (!LinkConfig.getHost(MediaBridgeService.this).isEmpty()) {
                        reconnectWebSocket(false);
                        ioPool.execute(MediaBridgeService.this::pollCommandsHTTP);
                    }
                    maybeTriggerAutoDiscovery(false);
                }
            }

            // While playing, state is resent every tick so the Mac's position stays in step even
            // without controller callbacks.
            pushHeartbeatIfPlaying();

            PlaybackState playbackState = activeController != null ? activeController.getPlaybackState() : null;
            boolean isPlaying = playbackState != null
                    && playbackState.getState() == PlaybackState.STATE_PLAYING;

            // Rescan when nothing is tracked or it is not playing, so a newly started player is
            // picked up within one tick; while playing, rescan only every 6 s to notice another
            // app taking over.
            if (activeController == null || !isPlaying || now - lastSessionScanTicks >= 6_000L) {
                lastSessionScanTicks = now;
                refreshActiveSessions();
            }

            handler.postDelayed(this, 2_000L);
        }
    };

    /**
     * Order matters: listenerReady must be true before reconnectWebSocket and
     * maybeTriggerAutoDiscovery run, since both return early otherwise.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        activeInstance = this;
        listenerReady = true;
        // Registering with this listener's component can throw without notification access; the
        // failure is swallowed and refreshActiveSessions fetches the manager again later.
        sessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
        if (sessionManager != null) {
            try {
                ComponentName component = new ComponentName(this, MediaBridgeService.class);
                sessionManager.addOnActiveSessionsChangedListener(sessionsListener, component);
            } catch (Exception ignored) {
            }
        }
        // Discovered Macs come back through handleDiscoveredMac, which verifies each one before
        // switching to it.
        discoveryHelper = new MacDiscoveryHelper(this, this::handleDiscoveredMac);
        discoveryHelper.start();
        registerWiFiMonitor();
        refreshActiveSessions();
        reconnectWebSocket(true);

        // Removing first keeps a repeated connect from running two heartbeat loops.
        handler.removeCallbacks(heartbeatRunnable);
        handler.postDelayed(heartbeatRunnable, 2_000L);
    }

    @Override
    public void onListenerDisconnected() {
        // Cleared first so any already-posted heartbeat, scheduled reconnect or discovery task
        // becomes a no-op.
        listenerReady = false;
        handler.removeCallbacks(heartbeatRunnable);
        unregisterWiFiMonitor();
        if (sessionManager != null) {
            try {
                sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
            } catch (Exception ignored) {
            }
        }
        detachController();
        if (discoveryHelper != null) {
            discoveryHelper.stop();
        }
        closeWebSocket();
        // Only clear the static reference if a newer instance has not already replaced it.
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Media notifications hint that a session started or changed; the rescan is posted to the
        // handler rather than run inline.
        if (!listenerReady || sbn == null || sbn.getNotification() == null) return;
        Notification n = sbn.getNotification();
        // && binds tighter than ||, so a notification counts as media if its extras carry a media
        // session or its category is transport.
        boolean isMedia = n.extras != null && n.extras.containsKey(Notification.EXTRA_MEDIA_SESSION)
                || Notification.CATEGORY_TRANSPORT.equals(n.category);
        if (isMedia) {
            handler.post(this::refreshActiveSessions);
        }
    }

    // ── network monitor ────────────────────────────────────────────

    private void registerWiFiMonitor() {
        // Watches Wi-Fi networks only; both a newly available network and changed link properties,
        // such as a new address, trigger onNetworkChanged.
        try {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return;
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            wifiCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    onNetworkChanged();
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    onNetworkChanged();
                }
            };
            connectivityManager.registerNetworkCallback(request, wifiCallback);
        } catch (Exception ignored) {
        }
    }

    private void unregisterWiFiMonitor() {
        // wifiCallback is cleared even when unregistering throws, so a later registration starts
        // fresh.
        try {
            if (connectivityManager != null && wifiCallback != null) {
                connectivityManager.unregisterNetworkCallback(wifiCallback);
            }
        } catch (Exception ignored) {
        }
        wifiCallback = null;
    }

    private void onNetworkChanged() {
        // Reposts onto the main handler so the checks run in order with the heartbeat and the
        // reads of wsClient.
        handler.post(() -> {
            if (!listenerReady) return;
            if (discoveryHelper != null) {
                // Discovery is restarted on every network change, whether or not the socket is up.
                discoveryHelper.restart();
            }
            // A connected socket is only closed if the Mac no longer answers.
            if (wsClient == null || !wsClient.isConnected()) {
                maybeTriggerAutoDiscovery(true);
                return;
            }
            // verifyPlaybackMac does network I/O, so it runs on ioPool; the follow-up close goes
            // back to the handler where wsClient is managed.
            ioPool.execute(() -> {
                String host = LinkConfig.getHost(this);
                int port = LinkConfig.getPort(this);
                String token = LinkConfig.getToken(this);
                if (host.isEmpty()) {
                    return;
                }
                if (MacDiscoveryHelper.verifyPlaybackMac(host, port, token)) {
                    return; // link still alive on this network
                }
                handler.post(() -> {
                    closeWebSocket();
                    maybeTriggerAutoDiscovery(true);
                });
            });
        });
    }

    private void handleDiscoveredMac(LinkConfig.DiscoveredMac discovered) {
        // Each candidate is verified with the stored token on ioPool before anything changes, so
        // an unverified host never overwrites the saved one.
        ioPool.execute(() -> {
            String token = LinkConfig.getToken(this);
            if (!MacDiscoveryHelper.verifyPlaybackMac(discovered.host, discovered.port, token)) {
                return;
            }
            handler.post(() -> {
                // Skip when the socket is already up to this same host, to avoid dropping a
                // working link; otherwise the stored host and port are replaced and a fresh socket
                // is forced.
                if (LinkConfig.isWsConnected() && discovered.host.equals(LinkConfig.getHost(this))) {
                    return;
                }
                LinkConfig.updateHostPort(this, discovered.host, discovered.port);
                reconnectWebSocket(true);
            });
        });
    }

    private void maybeTriggerAutoDiscovery(boolean force) {
        // Skipped entirely while the link is disabled or LinkConfig reports a connected socket.
        // Example: unforced calls at 0 s and 4 s yield one search and the next unforced search is
        // allowed at 10 s; a forced call always searches and resets the clock.
        if (!listenerReady || !LinkConfig.isEnabled(this) || LinkConfig.isWsConnected()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (!force && now - lastAutoDiscoveryTicks < 10_000L) {
            return;
        }
        lastAutoDiscoveryTicks = now;
        LinkConfig.setConnectionState(false, "Finding your Mac on this Wi-Fi…");
        if (discoveryHelper != null) {
            discoveryHelper.restart();
            // The search uses the stored port, token and mDNS host; results arrive asynchronously
            // at handleDiscoveredMac.
            discoveryHelper.findPairedMacAsync(
                    LinkConfig.getPort(this),
                    LinkConfig.getToken(this),
                    LinkConfig.getMdnsHost(this)
            );
        }
    }

    // ── media session tracking ─────────────────────────────────────

    private void refreshActiveSessions() {
        // The manager may still be null if registration has not happened yet, so it is fetched
        // again. getActiveSessions can throw without notification access, which leaves the current
        // controller unchanged.
        if (sessionManager == null) {
            sessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
        }
        if (sessionManager == null) return;
        try {
            ComponentName component = new ComponentName(this, MediaBridgeService.class);
            List<MediaController> controllers = sessionManager.getActiveSessions(component);
            selectBestController(controllers);
        } catch (Exception ignored) {
        }
    }

    /**
     * Scores: playing with a title 4, playing without 3, paused or buffering with a title 2,
     * without 1, anything else 0. Only a strictly higher score replaces the pick, so ties keep the
     * earlier controller; for [paused with title, playing without title] the second wins because 3
     * > 2.
     */
    private void selectBestController(List<MediaController> controllers) {
        MediaController best = null;
        int bestScore = -1;
        if (controllers != null) {
            for (MediaController controller : controllers) {
                PlaybackState state = controller.getPlaybackState();
                int stateValue = state != null ? state.getState() : PlaybackState.STATE_NONE;
                MediaMetadata metadata = controller.getMetadata();
                boolean hasTitle = metadata != null
                        && !safeStr(metadata.getString(MediaMetadata.METADATA_KEY_TITLE)).isEmpty();
                int score;
                if (stateValue == PlaybackState.STATE_PLAYING) {
                    score = hasTitle ? 4 : 3;
                } else if (stateValue == PlaybackState.STATE_PAUSED
                        || stateValue == PlaybackState.STATE_BUFFERING) {
                    score = hasTitle ? 2 : 1;
                } else {
                    score = 0;
                }
                if (score > bestScore) {
                    best = controller;
                    bestScore = score;
                }
            }
            if (best == null && !controllers.isEmpty()) {
                best = controllers.get(0);
            }
        }

        // Same session as before: keep the existing callback and push fresh state only while it
        // plays, so repeated rescans of a paused session send nothing.
        if (best != null && activeController != null
                && best.getSessionToken() != null
                && best.getSessionToken().equals(activeController.getSessionToken())) {
            PlaybackState state = best.getPlaybackState();
            if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                pushState(false);
            }
            return;
        }

        // A different or absent session: unregister from the old one before switching.
        detachController();
        activeController = best;
        if (activeController != null) {
            activeController.registerCallback(controllerCallback, handler);
            pushState(true);
        } else {
            // No sessions were offered at all, so the Mac is told to disconnect.
            LinkConfig.setNowPlayingSummary("Nothing playing on Android");
            sendDisconnect();
        }
    }

    private void detachController() {
        if (activeController != null) {
            try {
                activeController.unregisterCallback(controllerCallback);
            } catch (Exception ignored) {
            }
            activeController = null;
        }
    }

    private void pushHeartbeatIfPlaying() {
        // Paused sessions are not resent on each tick.
        if (activeController == null) return;
        PlaybackState state = activeController.getPlaybackState();
        if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
            pushState(false);
        }
    }

    private void pushState(boolean includeArtwork) {
        // Returns silently without a title, so sessions with only partial metadata are never
        // reported. All values are read on the calling thread, then the JSON is built and sent on
        // ioPool.
        if (!LinkConfig.isEnabled(this) || activeController == null) return;
        MediaMetadata metadata = activeController.getMetadata();
        if (metadata == null) return;

        String title = safeStr(metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        if (title.isEmpty()) return;

        String artist = safeStr(metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        if (artist.isEmpty()) {
            artist = safeStr(metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST));
        }
        String album = safeStr(metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        // A missing duration reads as 0 and a negative one is clamped to 0; it is sent in seconds,
        // e.g. 215000 ms becomes 215.0.
        long durationMs = Math.max(0, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));

        PlaybackState playbackState = activeController.getPlaybackState();
        boolean isPlaying = playbackState != null
                && playbackState.getState() == PlaybackState.STATE_PLAYING;
        double positionSeconds = computeCurrentPositionSeconds(playbackState, durationMs);
        String appName = resolveAppLabel(activeController.getPackageName());
        String deviceName = Build.MODEL != null && !Build.MODEL.isEmpty() ? Build.MODEL : "Android";

        // Example summary: "Playing: Song — Artist (Spotify)"; the artist part is dropped when
        // empty.
        LinkConfig.setNowPlayingSummary(
                (isPlaying ? "Playing: " : "Paused: ") + title
                        + (artist.isEmpty() ? "" : " — " + artist)
                        + " (" + appName + ")"
        );

        // Key changes whenever title, artist or album changes; an artist found only as album
        // artist still counts.
        String songKey = title + "|" + artist + "|" + album;
        if (!songKey.equals(lastArtworkSongKey)) {
            lastArtworkSongKey = songKey;
            cachedArtworkBase64 = null;
            cachedArtworkURL = null;
        }
        String artworkBase64 = null;
        String artworkURL = null;
        // Artwork is attached on the first push after a song change, while the cache is empty, and
        // afterwards only when includeArtwork is true. For songs with no usable artwork both cache
        // fields stay null, so extraction runs again on every push.
        if (cachedArtworkBase64 == null && cachedArtworkURL == null) {
            cachedArtworkBase64 = extractArtworkBase64(metadata);
            if (cachedArtworkBase64 != null) {
                artworkBase64 = cachedArtworkBase64;
            } else {
                String resolvedUrl = extractArtworkURL(metadata);
                if (resolvedUrl != null && (resolvedUrl.startsWith("http://") || resolvedUrl.startsWith("https://"))) {
                    cachedArtworkURL = resolvedUrl;
                    artworkURL = cachedArtworkURL;
                }
            }
        } else if (includeArtwork) {
            artworkBase64 = cachedArtworkBase64;
            artworkURL = cachedArtworkURL;
        }

        // Copies for the ioPool lambda; the values are fixed when the state is read, not when it
        // is sent.
        final String sendTitle = title;
        final String sendArtist = artist;
        final String sendAlbum = album;
        final long sendDurationMs = durationMs;
        final double sendPosition = positionSeconds;
        final boolean sendIsPlaying = isPlaying;
        final String sendDeviceName = deviceName;
        final String sendAppName = appName;
        final String sendArtworkBase64 = artworkBase64;
        final String sendArtworkURL = artworkURL;

        ioPool.execute(() -> {
            try {
                JSONObject playback = new JSONObject();
                playback.put("type", "state");
                playback.put("title", sendTitle);
                playback.put("artist", sendArtist);
                playback.put("album", sendAlbum);
                playback.put("duration", sendDurationMs / 1000.0);
                playback.put("position", sendPosition);
                playback.put("isPlaying", sendIsPlaying);
                playback.put("deviceName", sendDeviceName);
                playback.put("appName", sendAppName);
                if (sendArtworkBase64 != null && !sendArtworkBase64.isEmpty()) {
                    playback.put("artworkBase64", sendArtworkBase64);
                }
                if (sendArtworkURL != null && !sendArtworkURL.isEmpty()) {
                    playback.put("artworkURL", sendArtworkURL);
                }
                String payload = playback.toString();

                // wsClient is read once so a replacement on another thread cannot swap it
                // mid-check; a failed or impossible send falls through to HTTP.
                SimpleWebSocketClient client = wsClient;
                if (client != null && client.isConnected() && client.sendText(payload)) {
                    return;
                }
                postPlaybackHTTP(payload);
            } catch (Exception ignored) {
            }
        });
    }

    private void sendDisconnect() {
        // Same WebSocket-then-HTTP order as state sends; the HTTP POST carries no body and the
        // response code is read only to complete the request.
        ioPool.execute(() -> {
            HttpURLConnection connection = null;
            try {
                SimpleWebSocketClient client = wsClient;
                if (client != null && client.isConnected()) {
                    if (client.sendText("{\"type\":\"disconnect\"}")) {
                        return;
                    }
                }
                String host = LinkConfig.getHost(this);
                if (host.isEmpty()) return;
                int port = LinkConfig.getPort(this);
                String token = LinkConfig.getToken(this);
                URL url = new URL("http://" + host + ":" + port + "/v1/disconnect");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                if (!token.isEmpty()) {
                    connection.setRequestProperty("X-Playback-Token", token);
                }
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    // ── HTTP helpers ───────────────────────────────────────────────

    private void postPlaybackHTTP(String payload) {
        // Runs on ioPool. No host asks for discovery; 200 marks the link synced, runs any
        // pendingCommands from the response and schedules a non-forced reconnect if the socket is
        // down; 401 reports a bad token; an exception such as a timeout reports searching and asks
        // for throttled discovery; other codes change nothing.
        String host = LinkConfig.getHost(this);
        if (host.isEmpty()) {
            handler.post(() -> maybeTriggerAutoDiscovery(false));
            return;
        }
        int port = LinkConfig.getPort(this);
        String token = LinkConfig.getToken(this);
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://" + host + ":" + port + "/v1/playback");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (!token.isEmpty()) {
                connection.setRequestProperty("X-Playback-Token", token);
            }
            // try-with-resources closes the body stream before the response is read.
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code == 200) {
                LinkConfig.setConnectionState(true, "Synced with Mac (" + host + ")");
                handleHTTPCommandArray(readStream(connection.getInputStream()), "pendingCommands");
                if (wsClient == null || !wsClient.isConnected()) {
                    handler.post(() -> reconnectWebSocket(false));
                }
            } else if (code == 401) {
                LinkConfig.setConnectionState(false, "Invalid pairing token (re-scan QR)");
            }
        } catch (Exception ignored) {
            LinkConfig.setConnectionState(false, "Searching for Mac on this Wi-Fi…");
            handler.post(() -> maybeTriggerAutoDiscovery(false));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void pollCommandsHTTP() {
        // GET fallback the heartbeat uses while the socket is down; non-200 replies and errors are
        // ignored and the next tick polls again.
        String host = LinkConfig.getHost(this);
        if (host.isEmpty()) return;
        int port = LinkConfig.getPort(this);
        String token = LinkConfig.getToken(this);
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://" + host + ":" + port + "/v1/commands");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            if (!token.isEmpty()) {
                connection.setRequestProperty("X-Playback-Token", token);
            }
            if (connection.getResponseCode() == 200) {
                String body = readStream(connection.getInputStream());
                handleHTTPCommandArray(body, "commands");
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void handleHTTPCommandArray(String responseBody, String key) {
        // Expects an object holding an array under key, e.g.
        // {"commands":[{"id":"a1","command":"seek","position":42}]}. Bad JSON or a missing array
        // is ignored and non-object entries are skipped; a missing id becomes empty, which
        // disables the repeat check, and a missing position becomes -1.
        if (responseBody == null || responseBody.isEmpty()) return;
        try {
            JSONObject obj = new JSONObject(responseBody);
            JSONArray commands = obj.optJSONArray(key);
            if (commands == null) return;
            for (int i = 0; i < commands.length(); i++) {
                JSONObject item = commands.optJSONObject(i);
                if (item == null) continue;
                executeRemoteCommand(
                        item.optString("id", ""),
                        item.optString("command"),
                        item.optDouble("position", -1)
                );
            }
        } catch (Exception ignored) {
        }
    }

    // ── WebSocket remote link ──────────────────────────────────────

    private void reconnectWebSocket(boolean force) {
        // Non-forced calls keep a live socket; forced calls always tear it down and build a new
        // one. The old socket is closed before the enabled check, so reconnecting while disabled
        // just drops the connection.
        if (!force && wsClient != null && wsClient.isConnected()) {
            return;
        }
        closeWebSocket();
        if (!listenerReady || !LinkConfig.isEnabled(this)) {
            return;
        }
        String host = LinkConfig.getHost(this);
        int port = LinkConfig.getPort(this);
        String token = LinkConfig.getToken(this);
        if (host.isEmpty()) {
            maybeTriggerAutoDiscovery(true);
            return;
        }
        LinkConfig.setConnectionState(false, "Connecting to " + host + "…");
        // The token is both URL-encoded into the query and handed to the client.
        String path = "/v1/ws" + (token.isEmpty() ? "" : "?token=" + urlEncode(token));
        wsClient = new SimpleWebSocketClient(host, port, path, token, new SimpleWebSocketClient.Listener() {
            @Override
            public void onOpen() {
                // Discovery is no longer needed, so its multicast lock is released; a hello with
                // the device model follows, then a posted rescan and a full state with artwork so
                // the Mac gets cover art at once.
                LinkConfig.setConnectionState(true, "Connected to Mac (" + host + ")");
                if (discoveryHelper != null) {
                    discoveryHelper.releaseMulticastLock();
                }
                try {
                    JSONObject hello = new JSONObject();
                    hello.put("type", "hello");
                    hello.put("deviceName", Build.MODEL != null && !Build.MODEL.isEmpty() ? Build.MODEL : "Android");
                    SimpleWebSocketClient client = wsClient;
                    if (client != null) {
                        client.sendText(hello.toString());
                    }
                } catch (Exception ignored) {
                }
                handler.post(() -> {
                    refreshActiveSessions();
                    pushState(true);
                });
            }

            @Override
            public void onText(String text) {
                handleRemoteCommandJSON(text);
            }

            @Override
            public void onClose(String reason) {
                // Each close asks for one delayed reconnect; reconnectScheduled collapses repeated
                // closes into a single run.
                LinkConfig.setConnectionState(false, "Searching for Mac on this Wi-Fi…");
                scheduleReconnect();
            }
        });

        // Connecting happens asynchronously; the outcome is reported through the listener above.
        wsClient.connectAsync();
    }

    private void scheduleReconnect() {
        // Example: closes at 0 s and 1 s produce one run about 3.5 s after the first, which tries
        // throttled discovery and a non-forced reconnect only if the socket is still not
        // connected.
        handler.post(() -> {
            if (!listenerReady || reconnectScheduled) return;
            reconnectScheduled = true;
            handler.postDelayed(() -> {
                reconnectScheduled = false;
                if (listenerReady && (wsClient == null || !wsClient.isConnected())) {
                    maybeTriggerAutoDiscovery(false);
                    reconnectWebSocket(false);
                }
            }, 3_500L);
        });
    }

    private void closeWebSocket() {
        // The field is cleared before closing so other readers already see no socket while the
        // close is in progress.
        SimpleWebSocketClient client = wsClient;
        wsClient = null;
        if (client != null) {
            client.close("Replacing socket");
        }
    }

    private void handleRemoteCommandJSON(String text) {
        // Only messages whose type is command are acted on; other types and unparsable text are
        // dropped.
        try {
            JSONObject json = new JSONObject(text);
            if (!"command".equals(json.optString("type"))) {
                return;
            }
            executeRemoteCommand(
                    json.optString("id", ""),
                    json.optString("command"),
                    json.optDouble("position", -1)
            );
        } catch (Exception ignored) {
        }
    }

    private void executeRemoteCommand(String id, String commandRaw, double position) {
        // Empty commands are dropped before posting; everything else runs on the handler, so the
        // id check and controller access happen on one thread.
        if (commandRaw == null || commandRaw.isEmpty()) return;
        handler.post(() -> {
            if (id != null && !id.isEmpty()) {
                // Skip commands already executed; keep only the most recent ids.
                if (!executedCommandIds.add(id)) {
                    return;
                }
                // Example: after ids c1 to c33 the set holds c2 to c33, so a repeat of c1 would
                // run again.
                while (executedCommandIds.size() > 32) {
                    String first = executedCommandIds.iterator().next();
                    executedCommandIds.remove(first);
                }
            }

            // Rescan when there is no controller or it has no state, so a command can reach a
            // player that started since the last scan.
            if (activeController == null || activeController.getPlaybackState() == null) {
                refreshActiveSessions();
            }
            MediaController controller = activeController;
            String appLabel = controller != null ? resolveAppLabel(controller.getPackageName()) : "Media Keys";

            if (controller != null) {
                MediaController.TransportControls controls = controller.getTransportControls();
                switch (commandRaw) {
                    case "play":
                        controls.play();
                        break;
                    case "pause":
                        controls.pause();
                        break;
                    // Toggles from the current state; anything but playing, including no state at
                    // all, results in play.
                    case "playpause": {
                        PlaybackState state = controller.getPlaybackState();
                        if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                            controls.pause();
                        } else {
                            controls.play();
                        }
                        break;
                    }
                    case "next":
                        controls.skipToNext();
                        break;
                    case "previous":
                        controls.skipToPrevious();
                        break;
                    // Position is in seconds and -1 means absent, which skips the seek; 42.5 seeks
                    // to 42500 ms. Unknown commands fall to default and do nothing.
                    case "seek":
                        if (position >= 0) {
                            controls.seekTo((long) (position * 1000d));
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // No session at all: media key events let a player still react; seek has no key
                // equivalent and is ignored there.
                dispatchMediaKeyFallback(commandRaw);
            }

            String displayCommand = commandRaw;
            // Example: position 125.7 is shown as "seek 2:05".
            if ("seek".equals(commandRaw) && position >= 0) {
                int total = (int) Math.max(0, position);
                displayCommand = String.format(Locale.US, "seek %d:%02d", total / 60, total % 60);
            }
            LinkConfig.setLastCommandText("Remote command: " + displayCommand + " -> " + appLabel);

            // The new state is reported 300 ms later, giving the player time to apply the command.
            handler.postDelayed(() -> pushState(false), 300);
        });
    }

    private void dispatchMediaKeyFallback(String raw) {
        // Each supported command sends a down and an up event with the same timestamps, forming
        // one key press; other commands return without sending anything.
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null) return;
        int keyCode;
        switch (raw) {
            case "play":
                keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;
                break;
            case "pause":
                keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;
                break;
            case "playpause":
                keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                break;
            case "next":
                keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
                break;
            case "previous":
                keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                break;
            default:
                return;
        }
        long now = SystemClock.uptimeMillis();
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }

    private static double computeCurrentPositionSeconds(PlaybackState state, long durationMs) {
        // While playing, extrapolates from the last reported position using the time since that
        // report and the speed. Example: 60000 ms reported 2000 ms ago at speed 1.5 gives 63000
        // ms, i.e. 63.0 s; the result is capped at the duration when one is known.
        if (state == null) return 0;
        long positionMs = state.getPosition();
        if (positionMs < 0) positionMs = 0;
        if (state.getState() == PlaybackState.STATE_PLAYING
                && state.getLastPositionUpdateTime() > 0) {
            long delta = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime();
            float speed = state.getPlaybackSpeed() > 0 ? state.getPlaybackSpeed() : 1f;
            positionMs += (long) (delta * speed);
        }
        if (durationMs > 0 && positionMs > durationMs) {
            positionMs = durationMs;
        }
        return Math.max(0, positionMs / 1000d);
    }

    private String resolveAppLabel(String packageName) {
        // Known music packages are matched by substring before the cache is consulted; others are
        // looked up once through the package manager and cached. A failed lookup returns the
        // package name without caching it, so it is retried next time.
        if (packageName == null || packageName.isEmpty()) {
            return "Music";
        }
        if (packageName.contains("apple.android.music")) return "Apple Music";
        if (packageName.contains("spotify")) return "Spotify";
        if (packageName.contains("youtube.music")) return "YouTube Music";
        String cached = appLabelCache.get(packageName);
        if (cached != null) return cached;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
            CharSequence label = getPackageManager().getApplicationLabel(info);
            String value = label != null ? label.toString() : packageName;
            appLabelCache.put(packageName, value);
            return value;
        } catch (Exception ignored) {
            return packageName;
        }
    }

    private String extractArtworkURL(MediaMetadata metadata) {
        // Tries album art URI, then art URI, then display icon URI; the first non-blank one wins,
        // null if none.
        String url = safeStr(metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));
        if (url.isEmpty()) {
            url = safeStr(metadata.getString(MediaMetadata.METADATA_KEY_ART_URI));
        }
        if (url.isEmpty()) {
            url = safeStr(metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI));
        }
        return url.isEmpty() ? null : url;
    }

    private String extractArtworkBase64(MediaMetadata metadata) {
        Bitmap bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (bitmap == null) {
            bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        }
        if (bitmap == null) {
            bitmap = metadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
        }
        if (bitmap == null) {
            String artworkURL = extractArtworkURL(metadata);
            if (artworkURL != null && artworkURL.startsWith("content://")) {
                try (InputStream stream = getContentResolver().openInputStream(Uri.parse(artworkURL))) {
                    if (stream != null) {
                        bitmap = BitmapFactory.decodeStream(stream);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        if (bitmap == null) return null;

        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int max = 96;
            Bitmap scaled = bitmap;
            if (width > max || height > max) {
                // Aspect ratio is kept: 400x200 gives scale min(0.24, 0.48) = 0.24, so the result
                // is 96x48.
                float scale = Math.min(max / (float) Math.max(1, width), max / (float) Math.max(1, height));
                int nextWidth = Math.max(1, Math.round(width * scale));
                int nextHeight = Math.max(1, Math.round(height * scale));
                scaled = Bitmap.createScaledBitmap(bitmap, nextWidth, nextHeight, true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 78, out);
            // Only the scaled copy is recycled; the original bitmap is left untouched.
            if (scaled != bitmap) {
                scaled.recycle();
            }
            byte[] data = out.toByteArray();
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String readStream(InputStream stream) {
        // Reads to the end and decodes as UTF-8; a null stream or read error yields an empty
        // string, which handleHTTPCommandArray ignores.
        if (stream == null) return "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                bos.write(chunk, 0, read);
            }
            return bos.toString(StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String safeStr(String value) {
        // Null becomes empty and whitespace is trimmed, so blank titles count as missing.
        return value == null ? "" : value.trim();
    }

    private static String urlEncode(String value) {
        // Form-encodes the token for the query string, so spaces become +; if encoding throws, the
        // raw value is used.
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return value;
        }
    }
}
