/*
 * Drives MainActivity through Robolectric with real intents and checks what the screen saves and
 * shows. Pairing links must land in LinkConfig, a missing port must fall back, and a missing host
 * must change nothing. The switch must write the enabled flag, and later LinkConfig changes must
 * redraw the resumed screen. The settings button and the manifest's route for playbacklink links
 * are checked too. Views are found by type and by text through MacPeer.textViews.
 */
package com.obronex.playbacklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static Activity open(Intent intent) {
        // setup() runs create, start and resume, so the listener is registered and the first
        // redraw has happened.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Returns the first view of that type whose text contains the string, or null; a Switch is
     * matched by its label.
     */
    private static <T extends TextView> T find(Activity activity, Class<T> type, String text) {
        for (TextView view : MacPeer.textViews(activity)) {
            if (type.isInstance(view) && view.getText().toString().contains(text)) return type.cast(view);
        }
        return null;
    }

    @Test
    public void pairingLinkSavesTheMacAndShowsItsName() {
        Activity screen = open(link("playbacklink://pair?host=10.77.0.1&port=50123&token=abc&mdns=studio.local&name=Studio%20Mac"));
        assertEquals("10.77.0.1", LinkConfig.getHost(app));
        assertEquals(50123, LinkConfig.getPort(app));
        assertEquals("abc", LinkConfig.getToken(app));
        assertEquals("studio.local", LinkConfig.getMdnsHost(app));
        assertEquals("Studio Mac", LinkConfig.getMacNamePref(app));
        // Lets queued main-thread work run before the screen is searched for the name.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(screen, TextView.class, "Studio Mac") != null);
    }

    @Test
    public void pairingRules() {
        open(link("playbacklink://pair?host=10.77.0.1&token=abc"));
        // A link without a port saves 48291.
        assertEquals(48291, LinkConfig.getPort(app));

        // A link without a host changes nothing.
        open(link("playbacklink://pair?port=9&token=other"));
        // Both values still come from the first link.
        assertEquals("10.77.0.1", LinkConfig.getHost(app));
        assertEquals("abc", LinkConfig.getToken(app));
    }

    @Test
    public void switchTurnsTheLinkOffAndTheScreenFollowsLinkConfig() {
        Activity screen = open(new Intent(app, MainActivity.class));
        Switch link = find(screen, Switch.class, "Link to Mac");
        // The link is expected to be on when nothing has turned it off.
        assertTrue(link.isChecked());
        // The click flips the switch; the new value differs from the saved one, so the listener
        // saves false.
        link.performClick();
        assertFalse(LinkConfig.isEnabled(app));

        // Made while the screen is resumed, so these changes reach it through its LinkConfig
        // listener.
        LinkConfig.setNowPlayingSummary("Playing: Naima — John Coltrane (Music)");
        LinkConfig.addOrUpdateDiscoveredMac(new LinkConfig.DiscoveredMac("Studio Mac", "10.77.0.1", 48291));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(screen, TextView.class, "Playing: Naima") != null);
        assertTrue(find(screen, TextView.class, "Studio Mac — 10.77.0.1:48291") != null);
    }

    @Test
    public void notificationAccessButtonOpensTheSettings() {
        Activity screen = open(new Intent(app, MainActivity.class));
        find(screen, Button.class, "Notification access").performClick();
        // The shadow records the intent the button started.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void pairingLinkResolvesToTheScreen() {
        // Goes through the package manager, so it checks the manifest's intent filter for the
        // playbacklink scheme, not the activity's code.
        ResolveInfo info = app.getPackageManager().resolveActivity(link("playbacklink://pair?host=h"), 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
    }
}
