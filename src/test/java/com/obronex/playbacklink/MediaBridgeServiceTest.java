/*
 * Runs the service against MacPeer and one fake player session. Setup binds the server on loopback
 * and saves its address with token t0ken. It then registers a MediaController with full metadata,
 * 200x200 red artwork and playback at 12 s. The cases cover mirroring state over the socket and by
 * POST when the socket is refused. They also cover running commands from both paths and telling
 * the Mac when playback ends. The rest cover reconnecting after the Mac closes, showing a bad
 * token, and staying silent while the link is off. Each case waits through MacPeer's polling
 * helpers, which also drive the main looper.
 */
package com.obronex.playbacklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;

import java.net.InetAddress;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTransportControls;

@RunWith(RobolectricTestRunner.class)
public class MediaBridgeServiceTest {

    private final MacPeer mac = new MacPeer();
    private Application app;
    private MediaController player;
    private MediaBridgeService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        mac.server.start(InetAddress.getByName("127.0.0.1"), 0);
        LinkConfig.saveConnection(app, "127.0.0.1", mac.server.getPort(), "t0ken");
        // The connection state lives outside the service, so it is cleared before each case.
        LinkConfig.setConnectionState(false, "");

        // Artwork is set so the first full state can carry artworkBase64.
        Bitmap art = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        player = new MediaController(app, new MediaSession(app, "player").getSessionToken());
        shadowOf(player).setPackageName("com.example.player");
        shadowOf(player).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Blue Train")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "John Coltrane")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Blue Train")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 643_000)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
                .build());
        shadowOf(player).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 12_000, 1f).build());
        // Adding the controller to the session manager is what makes the player visible to the
        // service.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(player);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.onListenerDisconnected();
        mac.stop();
    }

    private ShadowTransportControls controls() {
        return shadowOf(player.getTransportControls());
    }

    private void sendCommand(String json) throws Exception {
        // mac.socket is set only once the phone has sent a message on the socket, so waiting on it
        // ensures there is an open socket to send on.
        MacPeer.waitUntil(() -> mac.socket != null);
        mac.socket.send(json);
    }

    /** A state message over the socket; HTTP requests are recorded as "METHOD path body". */
    private static boolean isState(String message) {
        // HTTP records start with the method, so they never pass here even when a POST body holds
        // a state.
        return message.startsWith("{") && message.contains("\"type\":\"state\"");
    }

    @Test
    public void mirrorsNowPlayingOverTheSocket() throws Exception {
        service = MacPeer.startService();
        assertTrue(mac.await(m -> m.contains("\"type\":\"hello\"")).contains("\"deviceName\""));
        // A state with artwork follows the hello; heartbeat states leave the artwork out.
        JSONObject state = new JSONObject(mac.await(m -> isState(m) && m.contains("artworkBase64")));
        assertEquals("Blue Train", state.getString("title"));
        assertEquals("John Coltrane", state.getString("artist"));
        assertEquals("Blue Train", state.getString("album"));
        // A 643 000 ms duration arrives as 643.0 seconds.
        assertEquals(643.0, state.getDouble("duration"), 0.001);
        // At least 12, not equal, because the position keeps moving while playing.
        assertTrue(state.getDouble("position") >= 12.0);
        assertTrue(state.getBoolean("isPlaying"));
        assertEquals("com.example.player", state.getString("appName"));
        assertFalse(state.getString("deviceName").isEmpty());
        assertFalse(state.getString("artworkBase64").isEmpty());
        assertTrue(LinkConfig.isWsConnected());
    }

    @Test
    public void mirrorsNowPlayingByPostWhenTheSocketIsRefused() throws Exception {
        // The 404 refuses the upgrade, leaving POST as the only way to send state.
        mac.socketAnswer = new MockResponse().setResponseCode(404);
        service = MacPeer.startService();
        String post = mac.await(m -> m.startsWith("POST /v1/playback "));
        // Removing the prefix leaves just the JSON body that was posted.
        JSONObject state = new JSONObject(post.substring("POST /v1/playback ".length()));
        assertEquals("Blue Train", state.getString("title"));
        assertEquals("John Coltrane", state.getString("artist"));
    }

    @Test
    public void remoteCommandsMoveThePlayer() throws Exception {
        service = MacPeer.startService();
        sendCommand("{\"type\":\"command\",\"id\":\"c1\",\"command\":\"pause\"}");
        // The shadow records the last transport action the service performed.
        MacPeer.waitUntil(() -> controls().getLastPerformedAction() == PlaybackState.ACTION_PAUSE);
        MacPeer.waitUntil(() -> LinkConfig.getLastCommandText()
                .equals("Remote command: pause -> com.example.player"));

        // The POST's answer carries commands too.
        service.onListenerDisconnected();
        mac.socketAnswer = new MockResponse().setResponseCode(404);
        mac.pendingCommands = "[{\"id\":\"h1\",\"command\":\"next\"}]";
        service = MacPeer.startService();
        MacPeer.waitUntil(() -> controls().getLastPerformedAction() == PlaybackState.ACTION_SKIP_TO_NEXT);
    }

    @Test
    public void commandRules() throws Exception {
        service = MacPeer.startService();
        // Seconds become milliseconds.
        sendCommand("{\"type\":\"command\",\"id\":\"s1\",\"command\":\"seek\",\"position\":83.5}");
        // 83.5 s becomes 83 500 ms; the label shows 83 whole seconds as 1:23.
        MacPeer.waitUntil(() -> controls().getSeekToPositionMs() == 83_500);
        assertEquals("Remote command: seek 1:23 -> com.example.player", LinkConfig.getLastCommandText());

        // The same id runs once; commands run in order, so the marker comes after the repeat.
        sendCommand("{\"type\":\"command\",\"id\":\"n1\",\"command\":\"next\"}");
        MacPeer.waitUntil(() -> controls().getLastPerformedAction() == PlaybackState.ACTION_SKIP_TO_NEXT);
        sendCommand("{\"type\":\"command\",\"id\":\"n1\",\"command\":\"pause\"}");
        // A seek with no position is labelled "seek ->" with no time. Once it has run, the last
        // action is still next, so the repeated n1 pause was skipped.
        sendCommand("{\"type\":\"command\",\"id\":\"m1\",\"command\":\"seek\"}");
        MacPeer.waitUntil(() -> LinkConfig.getLastCommandText().startsWith("Remote command: seek ->"));
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, controls().getLastPerformedAction());

        // With no session, next goes out as a media key.
        shadowOf(app.getSystemService(MediaSessionManager.class)).clearControllers();
        // Firing the destroyed callback as well as clearing the manager leaves the service no
        // session to command.
        shadowOf(player).executeOnSessionDestroyed();
        sendCommand("{\"type\":\"command\",\"id\":\"k1\",\"command\":\"next\"}");
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The media key is dispatched as two events through AudioManager, the first being
        // KEYCODE_MEDIA_NEXT.
        MacPeer.waitUntil(() -> shadowOf(audio).getDispatchedMediaKeyEvents().size() == 2);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        assertEquals("Remote command: next -> Media Keys", LinkConfig.getLastCommandText());
    }

    @Test
    public void tellsTheMacWhenPlaybackEnds() throws Exception {
        service = MacPeer.startService();
        // Waiting for a first state confirms that a session was being mirrored before it goes
        // away.
        mac.await(MediaBridgeServiceTest::isState);
        shadowOf(app.getSystemService(MediaSessionManager.class)).clearControllers();
        shadowOf(player).executeOnSessionDestroyed();
        // The end of playback must produce exactly this message.
        mac.await(m -> m.equals("{\"type\":\"disconnect\"}"));
        assertEquals("Nothing playing on Android", LinkConfig.getNowPlayingSummary());
    }

    @Test
    public void reconnectsWhenTheMacClosesTheSocket() throws Exception {
        service = MacPeer.startService();
        // Once the state that follows the hello is in, nothing else changes the status.
        mac.await(m -> isState(m) && m.contains("artworkBase64"));
        // The Mac side closes with code 1001, so the phone sees a remote close.
        mac.socket.close(1001, "Mac sleeping");
        MacPeer.waitUntil(() -> !LinkConfig.isWsConnected());
        // Moves the main looper's clock 3.5 s forward so delayed reconnect work posted there can
        // come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_500));
        mac.await(m -> m.contains("\"type\":\"hello\""));
        MacPeer.waitUntil(LinkConfig::isWsConnected);
    }

    @Test
    public void wrongTokenShowsOnThePost() throws Exception {
        // The socket never answers, so state goes by POST and nothing else changes the status.
        mac.socketAnswer = new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
        // Only the playback POST answers 401; pings keep their default answer.
        mac.playbackCode = 401;
        service = MacPeer.startService();
        mac.await(m -> m.startsWith("POST /v1/playback "));
        // Fires the player's metadata callback so the service has a fresh state to post after the
        // first answer.
        shadowOf(player).executeOnMetadataChanged(player.getMetadata());
        MacPeer.waitUntil(() -> LinkConfig.getStatusText().equals("Invalid pairing token (re-scan QR)"));
    }

    @Test
    public void sendsNoStateWhileTheLinkIsOff() throws Exception {
        // Disabled before the service starts, so nothing may go out from its first moment.
        LinkConfig.setEnabled(app, false);
        service = MacPeer.startService();
        shadowOf(player).executeOnMetadataChanged(player.getMetadata());
        // Five seconds of looper time, a real half second for network threads, then another idle,
        // give any stray send every chance to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        for (String sent : mac.received) {
            // Only state messages and playback POSTs are forbidden; a hello or a ping may still
            // appear.
            assertFalse(sent, sent.startsWith("POST /v1/playback") || isState(sent));
        }
    }
}
