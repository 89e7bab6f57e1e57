/*
 * Builds the app's single screen in code, applies a pairing deep link and keeps every text in step
 * with LinkConfig. A link that arrives on create or as a new intent is parsed once. Its host,
 * port, token and Mac identity are saved, and MediaBridgeService is asked to reconnect. The
 * activity listens to LinkConfig only between onResume and onPause, so a paused screen gets no
 * redraws. While it listens, onStateChanged rewrites all six texts and the switch from LinkConfig.
 * The switch and buttons call only LinkConfig and the service's static triggers.
 */
package com.obronex.playbacklink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The app's one screen: pairing from the Mac's QR link, the link's status and its controls.
 * Views are built in code with fixed English texts.
 */
public final class MainActivity extends Activity implements LinkConfig.StateListener {

    /**
     * Filled in onCreate in screen order; onStateChanged writes all of them, so it relies on
     * onCreate having run first.
     */
    private TextView statusView;
    private TextView macNameView;
    private TextView nowPlayingView;
    private TextView lastCommandView;
    private TextView accessView;
    private TextView discoveredView;
    private Switch enabledSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        statusView = addText(layout);
        macNameView = addText(layout);
        nowPlayingView = addText(layout);
        lastCommandView = addText(layout);
        accessView = addText(layout);
        discoveredView = addText(layout);

        enabledSwitch = new Switch(this);
        enabledSwitch.setText("Link to Mac");
        enabledSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Also called when onStateChanged shows the saved value; only a change is applied.
            if (checked == LinkConfig.isEnabled(this)) return;
            LinkConfig.setEnabled(this, checked);
            MediaBridgeService.triggerReconnect();
        });
        layout.addView(enabledSwitch);
        addButton(layout, "Reconnect", v -> MediaBridgeService.triggerReconnect());
        addButton(layout, "Find Mac", v -> MediaBridgeService.triggerRediscover());
        addButton(layout, "Notification access", v ->
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));

        // The column is wrapped in a ScrollView so the six texts and four controls stay reachable
        // on a short screen.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
        // Runs after the views exist; no LinkConfig listener is registered yet, so the first
        // redraw comes from onResume.
        handlePairingLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest link instead of the intent that
        // first started the activity.
        setIntent(intent);
        handlePairingLink(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LinkConfig.addListener(this);
        // Draws the current state at once, since the listener only hears changes made after it was
        // added.
        onStateChanged();
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so no LinkConfig change reaches a screen that is leaving
        // the foreground.
        LinkConfig.removeListener(this);
        super.onPause();
    }

    @Override
    public void onStateChanged() {
        statusView.setText(LinkConfig.getStatusText());
        String macName = LinkConfig.getMacName();
        // The name is used with isEmpty() directly, so getMacName must not return null or this
        // line throws.
        macNameView.setText("Mac: " + (macName.isEmpty() ? "not paired" : macName));
        nowPlayingView.setText(LinkConfig.getNowPlayingSummary());
        lastCommandView.setText(LinkConfig.getLastCommandText());
        accessView.setText("Notification access: "
                + (MediaBridgeService.isServiceConnected() ? "on" : "off"));
        StringBuilder macs = new StringBuilder("Macs on this Wi-Fi:");
        for (LinkConfig.DiscoveredMac mac : LinkConfig.getDiscoveredMacs()) {
            macs.append("\n").append(mac.name).append(" — ").append(mac.host).append(":").append(mac.port);
        }
        discoveredView.setText(macs);
        // Set last; this fires the switch listener, which returns early because the value equals
        // the saved one.
        enabledSwitch.setChecked(LinkConfig.isEnabled(this));
    }

    // playbacklink://pair?host=H&port=P&token=T&mdns=M&name=N; a link with no host changes nothing.
    private void handlePairingLink(Intent intent) {
        // Launcher intents carry no data and skip to the last step. Opaque URIs are rejected here
        // because Uri.getQueryParameter throws on a non-hierarchical Uri.
        Uri link = intent != null ? intent.getData() : null;
        if (link != null && link.isHierarchical()) {
            String host = link.getQueryParameter("host");
            // A missing, empty or whitespace-only host leaves the saved connection, token and
            // identity untouched.
            if (host != null && !host.trim().isEmpty()) {
                int port;
                try {
                    // Integer.parseInt(null) also throws NumberFormatException, so a link with no
                    // port lands in the catch as well.
                    port = Integer.parseInt(link.getQueryParameter("port"));
                } catch (NumberFormatException e) {
                    port = 0; // saveConnection falls back to its default port
                }
                // token, mdns and name are passed as read, null when the link lacks them.
                LinkConfig.saveConnection(this, host, port, link.getQueryParameter("token"));
                LinkConfig.saveMacIdentity(this, link.getQueryParameter("mdns"), link.getQueryParameter("name"));
                MediaBridgeService.triggerReconnect();
            }
        }
        // Runs for every intent, links or not, copying the saved name into LinkConfig so a plain
        // launch also shows a Mac paired earlier.
        LinkConfig.setMacName(LinkConfig.getMacNamePref(this));
    }

    private TextView addText(LinearLayout layout) {
        TextView view = new TextView(this);
        // setPadding takes pixels, so the 8 above and below are not scaled for screen density.
        view.setPadding(0, 8, 0, 8);
        layout.addView(view);
        return view;
    }

    private void addButton(LinearLayout layout, String text, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(onClick);
        layout.addView(button);
    }
}
