package com.obronex.playbacklink;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The WebSocket link to the Mac. Listener calls arrive on the socket's own thread. onClose
 * reports a connect that failed and a socket that the Mac closed or lost, never the caller's own
 * close().
 */
public final class SimpleWebSocketClient {

    public interface Listener {
        void onOpen();

        void onText(String text);

        void onClose(String reason);
    }

    private final WebSocketClient client;
    /**
     * Written on the caller's thread and read on the socket's thread, hence volatile.
     */
    private volatile boolean closedByCaller;

    public SimpleWebSocketClient(String host, int port, String path, String token, Listener listener) {
        Map<String, String> headers = new HashMap<>();
        if (token != null && !token.isEmpty()) {
            headers.put("X-Playback-Token", token);
        }
        client = new WebSocketClient(URI.create("ws://" + host + ":" + port + path), headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onOpen();
            }

            @Override
            public void onMessage(String message) {
                listener.onText(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // close() sets the flag before closing, so the onClose that follows is swallowed.
                if (!closedByCaller) listener.onClose(reason);
            }

            @Override
            public void onError(Exception ex) {
                // onClose follows every error that ends the socket.
            }
        };
    }

    public void connectAsync() {
        // Returns at once while the library's thread does the handshake; a WebSocketClient can be
        // connected only once, so a new link needs a new instance.
        client.connect();
    }

    public boolean isConnected() {
        return client.isOpen();
    }

    /**
     * The library throws when the socket is not open; catching it turns any failure into false, so
     * the caller learns the text was not sent.
     */
    public boolean sendText(String text) {
        try {
            client.send(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Failures are swallowed, so a ping never reports a dead link by itself.
     */
    public void sendPing() {
        try {
            client.sendPing();
        } catch (Exception ignored) {
        }
    }

    public void close(String reason) {
        closedByCaller = true;
        // CloseFrame.NORMAL is the standard close code 1000.
        client.close(CloseFrame.NORMAL, reason);
    }
}
