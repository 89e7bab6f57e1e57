/*
 * Drives the phone's side for a live run. A shadow replaces the player's transport controls, so
 * each command from the service changes the static player state. That new state is pushed back
 * through the shadow controller and its callbacks, and each action is logged. The main loop sleeps
 * 50 ms at a time and advances the looper by the real time that passed. It also re-answers mDNS
 * for any new listener. It prints all screen texts only when they differ from the last print.
 */
package com.obronex.playbacklink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTransportControls;

/**
 * The program's start. Robolectric is the phone; this class does the host's part and no more: it
 * opens the screen with the pairing link (-Dpair), grants notification access, plays a player
 * app with one media session, plays the network's mDNS for a Mac given as -Dadvertise=host:port,
 * and runs the main looper in real time for -Dseconds, printing the screen and the player's actions.
 * Its name keeps it out of `mvn test`; start it with -Dtest=PhoneRun.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneRun.PlayerControls.class)
public class PhoneRun {

    /**
     * Each row is title, artist, album and duration in milliseconds as text.
     */
    private static final String[][] TRACKS = {
            {"Blue in Green", "Miles Davis", "Kind of Blue", "337000"},
            {"So What", "Miles Davis", "Kind of Blue", "562000"},
    };
    /**
     * Static so the shadow class, which Robolectric creates itself, can reach the player and its
     * state.
     */
    private static MediaController player;
    private static int track;
    private static boolean playing = true;
    private static long positionMs;
    /**
     * elapsedRealtime of the last action; with positionMs it fixes where playback stood at that
     * moment.
     */
    private static long sinceMs;

    /** The player app's side of its session: it applies each transport action to its own state. */
    @Implements(MediaController.TransportControls.class)
    public static class PlayerControls extends ShadowTransportControls {
        @Override @Implementation protected void play() { apply("play", () -> playing = true); }

        @Override @Implementation protected void pause() { apply("pause", () -> playing = false); }

        @Override @Implementation protected void skipToNext() { apply("next", () -> changeTrack(1)); }

        @Override @Implementation protected void skipToPrevious() { apply("previous", () -> changeTrack(-1)); }

        @Override @Implementation protected void seekTo(long ms) { apply("seek to " + ms + " ms", () -> positionMs = ms); }
    }

    private static void changeTrack(int step) {
        // Adding TRACKS.length before the modulo keeps the index non-negative: from track 0, a
        // step of -1 gives (0 - 1 + 2) % 2 = 1.
        track = (track + step + TRACKS.length) % TRACKS.length;
        positionMs = 0;
        Bitmap art = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The colour follows the track, so a track change also changes the artwork.
        art.eraseColor(track == 0 ? Color.rgb(30, 80, 200) : Color.rgb(200, 60, 30));
        MediaMetadata metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, TRACKS[track][0])
                .putString(MediaMetadata.METADATA_KEY_ARTIST, TRACKS[track][1])
                .putString(MediaMetadata.METADATA_KEY_ALBUM, TRACKS[track][2])
                .putLong(MediaMetadata.METADATA_KEY_DURATION, Long.parseLong(TRACKS[track][3]))
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
                .build();
        shadowOf(player).setMetadata(metadata);
        // setMetadata feeds later getters, while executeOnMetadataChanged tells registered
        // callbacks; both are needed for the service to see the change.
        shadowOf(player).executeOnMetadataChanged(metadata);
    }

    private static void apply(String action, Runnable change) {
        System.out.println("player: " + action);
        long now = SystemClock.elapsedRealtime();
        // Time is counted only while playing. For example, if the player is playing at 1 000 ms
        // and 500 ms have passed, the position is 1 500 before the change runs. A seek then
        // overwrites it.
        if (playing) positionMs += now - sinceMs;
        sinceMs = now;
        change.run();
        PlaybackState state = new PlaybackState.Builder()
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, positionMs, 1f, now)
                .build();
        shadowOf(player).setPlaybackState(state);
        shadowOf(player).executeOnPlaybackStateChanged(state);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pair = System.getProperty("pair", "");
        // Without -Dpair the screen opens with a plain launch intent and no pairing.
        Intent intent = pair.isEmpty() ? new Intent(app, MainActivity.class)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(pair));
        Activity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        player = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        shadowOf(player).setPackageName("com.example.player");
        // player must exist first because changeTrack writes through its shadow; the play step
        // then sets sinceMs and the first playback state.
        changeTrack(0);
        apply("play", () -> playing = true);
        // Registered only after metadata and state are set, so the service never sees a
        // half-filled player.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(player);

        NsdServiceInfo advertised = null;
        String advertise = System.getProperty("advertise", "");
        if (!advertise.isEmpty()) {
            advertised = new NsdServiceInfo();
            advertised.setServiceName("Playback Mac");
            advertised.setServiceType("_playback-mac._tcp");
            // Splitting at the last colon lets the host hold colons, e.g. "::1:5000" gives host
            // "::1" and port 5000. A value with no colon makes substring throw.
            advertised.setHost(InetAddress.getByName(advertise.substring(0, advertise.lastIndexOf(':'))));
            advertised.setPort(Integer.parseInt(advertise.substring(advertise.lastIndexOf(':') + 1)));
        }

        MediaBridgeService service = MacPeer.startService();

        Set<Object> answered = new HashSet<>();
        String shown = "";
        long last = System.currentTimeMillis();
        // Runs for 40 seconds unless -Dseconds says otherwise.
        long end = last + Long.parseLong(System.getProperty("seconds", "40")) * 1000;
        while (last < end) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // Advancing the looper by the real time that passed keeps delayed main-thread work
            // firing at wall-clock pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // The same set is kept across iterations, so each listener is answered once, however
            // many loops run.
            if (advertised != null) MacPeer.answerMdns(advertised, answered);
            StringBuilder texts = new StringBuilder();
            for (TextView view : MacPeer.textViews(screen)) texts.append("  ").append(view.getText()).append('\n');
            // The screen is printed only when some text changed since the last print.
            if (!texts.toString().equals(shown)) {
                shown = texts.toString();
                System.out.print("screen:\n" + shown);
            }
        }
        // The listener is disconnected before the final idle, so any closing work it posts runs
        // before the run ends.
        service.onListenerDisconnected();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
