/*
 * Plays the Mac on one MockWebServer through its own dispatch. /v1/ws upgrades to a WebSocket
 * unless socketAnswer is set. /v1/ping answers with ping and pingCode. /v1/playback answers with
 * playbackCode and hands out pendingCommands once. Every other path gets an empty command list.
 * Socket texts and HTTP requests both land in received, which await drains while driving
 * Robolectric's main looper. The fields are volatile because test threads change the answers while
 * server threads read them. The static helpers start the service, walk the view tree and answer
 * mDNS through ShadowNsdManager.
 */
package com.obronex.playbacklink;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * The Mac's side for the tests: HTTP and the WebSocket on one port; what the phone sends lands in
 * received. Also the host's part that the tests and PhoneRun share.
 */
final class MacPeer extends Dispatcher {

    final MockWebServer server = new MockWebServer();
    /** Socket messages as they are, HTTP requests as "METHOD path body". */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** The socket that spoke last; every socket that opened is in sockets. */
    volatile WebSocket socket;
    /**
     * Sockets are added on server threads and iterated in stop(), hence a copy-on-write list.
     */
    final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    /** null lets /v1/ws upgrade; else the answer given instead. */
    volatile MockResponse socketAnswer;
    /**
     * Used only for /v1/playback answers; pings use pingCode.
     */
    volatile int playbackCode = 200;
    /**
     * Raw JSON array text spliced into the playback answer, reset to "[]" once served.
     */
    volatile String pendingCommands = "[]";
    volatile String ping = "{\"app\":\"Playback.mac\",\"paired\":true}";
    volatile int pingCode = 200;

    MacPeer() {
        // The dispatcher must be in place before server.start() so the first request already
        // reaches dispatch.
        server.setDispatcher(this);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        // startsWith lets query strings pass. The upgrade request itself is never put in received;
        // only messages on the socket are.
        if (path.startsWith("/v1/ws")) {
            MockResponse answer = socketAnswer;
            if (answer != null) return answer;
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    sockets.add(webSocket);
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    socket = webSocket;
                    received.add(text);
                }
            });
        }
        // The body is read once here. A POST to /v1/playback with a JSON body is recorded as "POST
        // /v1/playback {...}", and a bodiless GET ends in a trailing space.
        received.add(request.getMethod() + " " + path + " " + request.getBody().readUtf8());
        if (path.startsWith("/v1/ping")) {
            return new MockResponse().setResponseCode(pingCode).setBody(ping);
        }
        if (path.startsWith("/v1/playback")) {
            String commands = pendingCommands;
            // Cleared right after reading, so a queued batch reaches the phone in a single
            // playback answer.
            pendingCommands = "[]";
            return new MockResponse().setResponseCode(playbackCode).setBody("{\"pendingCommands\":" + commands + "}");
        }
        return new MockResponse().setBody("{\"commands\":[]}");
    }

    void stop() throws IOException {
        // Open sockets are closed with 1001 before shutdown so the phone gets a close frame
        // instead of a dropped connection.
        for (WebSocket open : sockets) open.close(1001, null);
        server.shutdown();
    }

    /** Starts the service as its host does: created, then granted notification access. */
    static MediaBridgeService startService() {
        MediaBridgeService service = Robolectric.setupService(MediaBridgeService.class);
        service.onListenerConnected();
        return service;
    }

    /** Every TextView of the screen, switches and buttons included, in order. */
    static List<TextView> textViews(Activity screen) {
        List<TextView> views = new ArrayList<>();
        // Starting from the decor view collects every TextView in the window, not just the content
        // view.
        collect(screen.getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View view, List<TextView> into) {
        // Switch and Button extend TextView, so they are collected too; the walk is depth-first,
        // which keeps screen order.
        if (view instanceof TextView) into.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), into);
        }
    }

    /** Plays the network's mDNS: each discovery and resolve listener hears of the advertised Mac once. */
    static void answerMdns(NsdServiceInfo advertised, Set<Object> answered) {
        // The shadow keeps the NSD listeners the service has registered, so the helper can call
        // them directly.
        ShadowNsdManager nsd = Shadows.shadowOf(
                RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        // The lookup key carries a trailing dot, while the advertised service type set by callers
        // has none.
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners("_playback-mac._tcp.")) {
            // Set.add returns false for a listener already answered, so repeated calls reach only
            // listeners registered since the last call.
            if (answered.add(listener)) listener.onServiceFound(advertised);
        }
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(advertised)) {
            if (answered.add(listener)) listener.onServiceResolved(advertised);
        }
    }

    /** Runs the main looper until something the phone sent matches, and returns it. */
    String await(Predicate<String> match) throws InterruptedException {
        // The deadline uses the wall clock because the server answers on real threads.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            // Idling first lets main-thread work such as connects and sends run before each 20 ms
            // poll.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            String next = received.poll(20, TimeUnit.MILLISECONDS);
            // Messages that don't match are taken off the queue and dropped, so a later await
            // cannot see them.
            if (next != null && match.test(next)) return next;
        }
        fail("the Mac got nothing that matches");
        // Unreachable, since fail throws, but required for the method to compile.
        return null;
    }

    /** Runs the main looper until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        // A condition that already holds returns without idling; otherwise each loop idles the
        // main looper and then sleeps 20 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not reached");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
