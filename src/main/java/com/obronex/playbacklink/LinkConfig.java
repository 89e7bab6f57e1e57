/*
 * Keeps the pairing settings in a private SharedPreferences file and the live link state in static
 * volatile fields, so UI code can observe both. Every writer except saveMacIdentity ends by
 * posting one change notification to the main looper. Because onStateChanged carries no data,
 * listeners re-read whatever they need through the getters. Discovered Macs are kept in a list
 * guarded by the class lock, and readers only ever get a copy of it.
 */
package com.obronex.playbacklink;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LinkConfig {

    private static final String PREFS = "playback_link_prefs";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_MDNS_HOST = "mdns_host";
    private static final String KEY_MAC_NAME = "mac_name";
    private static final String KEY_ENABLED = "enabled";

    /**
     * Bound to the main looper, so a notification raised from any thread, such as a discovery or
     * scan thread, runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets the posted loop iterate a snapshot while listeners add or remove
     * themselves, even from inside onStateChanged, without a ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<StateListener> LISTENERS =
            new CopyOnWriteArrayList<>();

    /**
     * This runtime state is never persisted and returns to these defaults when the process
     * restarts. Volatile makes writes from background threads visible to readers on the main
     * thread.
     */
    private static volatile boolean wsConnected = false;
    private static volatile String statusText = "Waiting for Mac pairing";
    private static volatile String nowPlayingSummary =
            "Play music in Apple Music, Spotify, or YouTube Music";
    private static volatile String macName = "";
    private static volatile String lastCommandText = "";
    /**
     * Only reached through the synchronized static methods below, which all lock on the class.
     */
    private static final List<DiscoveredMac> DISCOVERED = new ArrayList<>();

    public interface StateListener {
        void onStateChanged();
    }

    public static void addListener(StateListener l) {
        // The contains check keeps a listener from being registered twice and called twice per
        // change. A null listener is ignored.
        if (l != null && !LISTENERS.contains(l)) LISTENERS.add(l);
    }

    public static void removeListener(StateListener l) {
        LISTENERS.remove(l);
    }

    // Listeners are always called on the main thread.
    private static void notifyListeners() {
        // Each call posts its own runnable, so three quick setter calls give three callbacks, and
        // each callback sees the state as it is when it runs, not when it was posted.
        MAIN.post(() -> {
            for (StateListener l : LISTENERS) {
                l.onStateChanged();
            }
        });
    }

    public static String getHost(Context context) {
        // Returns the empty string when no host has been saved yet.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_HOST, "").trim();
    }

    public static int getPort(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_PORT, 48291);
    }

    public static String getToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_TOKEN, "").trim();
    }

    public static String getMdnsHost(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_MDNS_HOST, "").trim();
    }

    public static String getMacNamePref(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_MAC_NAME, "").trim();
    }

    public static boolean isEnabled(Context context) {
        // Defaults to true, so the link counts as enabled before any preference has been written.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, true);
    }

    public static void saveConnection(
            Context context,
            String host,
            int port,
            String token
    ) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit();
        // A null value or surrounding whitespace is normalised before storing. A port of 0 or -1
        // is stored as 48291.
        editor.putString(KEY_HOST, host == null ? "" : host.trim());
        editor.putInt(KEY_PORT, port > 0 ? port : 48291);
        editor.putString(KEY_TOKEN, token == null ? "" : token.trim());
        // Saving a connection always re-enables the link, even after an earlier setEnabled(false).
        editor.putBoolean(KEY_ENABLED, true);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the listeners notified next already read the new values.
        editor.apply();
        notifyListeners();
    }

    public static void saveMacIdentity(
            Context context,
            String mdnsHost,
            String name
    ) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit();
        // Blank values are skipped, so an identity stored earlier is never overwritten with empty
        // text, and this method cannot clear it.
        if (mdnsHost != null && !mdnsHost.trim().isEmpty()) {
            editor.putString(KEY_MDNS_HOST, mdnsHost.trim());
        }
        if (name != null && !name.trim().isEmpty()) {
            editor.putString(KEY_MAC_NAME, name.trim());
        }
        editor.apply();
    }

    public static void updateHostPort(Context context, String host, int port) {
        if (host == null || host.trim().isEmpty()) return;

        SharedPreferences.Editor editor = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit();
        editor.putString(KEY_HOST, host.trim());

        if (port > 0) {
            editor.putInt(KEY_PORT, port);
        }

        editor.apply();
        notifyListeners();
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ENABLED, enabled)
                .apply();
        notifyListeners();
    }

    public static boolean isWsConnected() {
        return wsConnected;
    }

    public static String getStatusText() {
        return statusText;
    }

    public static String getNowPlayingSummary() {
        return nowPlayingSummary;
    }

    public static String getLastCommandText() {
        return lastCommandText;
    }

    public static void setLastCommandText(String text) {
        lastCommandText = text == null ? "" : text;
        notifyListeners();
    }

    public static String getMacName() {
        return macName;
    }

    public static void setConnectionState(boolean connected, String status) {
        wsConnected = connected;
        // A null status keeps the previous text, so a caller can change the connected flag on its
        // own.
        if (status != null) statusText = status;
        notifyListeners();
    }

    public static void setNowPlayingSummary(String summary) {
        // A null summary is ignored without a notification. An empty string is stored as given.
        if (summary == null) return;
        nowPlayingSummary = summary;
        notifyListeners();
    }

    public static void setMacName(String name) {
        macName = name == null ? "" : name;
        notifyListeners();
    }

    public static final class DiscoveredMac {
        public final String name;
        public final String host;
        public final int port;

        public DiscoveredMac(String name, String host, int port) {
            this.name = name;
            this.host = host;
            this.port = port;
        }
    }

    /**
     * Returns a copy, so callers can iterate it while discovery threads keep adding entries.
     */
    public static synchronized List<DiscoveredMac> getDiscoveredMacs() {
        return new ArrayList<>(DISCOVERED);
    }

    // Entries are keyed by host and port; a match is replaced in place.
    public static synchronized void addOrUpdateDiscoveredMac(DiscoveredMac mac) {
        for (int i = 0; i < DISCOVERED.size(); i++) {
            DiscoveredMac existing = DISCOVERED.get(i);
            // The same host on a different port becomes a separate entry.
            if (existing.host.equals(mac.host) && existing.port == mac.port) {
                DISCOVERED.set(i, mac);
                // Notifying while holding the class lock only queues a runnable, so no listener
                // ever runs under the lock.
                notifyListeners();
                return;
            }
        }
        DISCOVERED.add(mac);
        notifyListeners();
    }
}
