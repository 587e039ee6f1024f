/*
 * Checks that a screen shows the "No network connection" banner while the connection is gone and
 * hides it when the connection returns. connectivity fakes each change for Robolectric: it sets
 * the active network, or none, broadcasts CONNECTIVITY_ACTION, then runs the main looper two
 * seconds ahead so the broadcast and any delayed UI work are handled. The test first registers a
 * created NetworkMonitoringService for bindService, so the binding RegisterActivity makes reaches
 * a real service.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** G1 the "No network connection" banner of every screen. */
public class NetworkBannerTest extends AppTestCase {

    static void connectivity(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as disconnected, and connected means a Wi-Fi network in
        // state CONNECTED.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        // idleFor moves the fake clock two seconds, running posted and delayed main-thread work
        // before the caller looks for the banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void theBannerShowsWhileTheConnectionIsGone() {
        // the system creates the service that the screen binds (Robolectric binds without creating it)
        NetworkMonitoringService service = Robolectric.setupService(NetworkMonitoringService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), NetworkMonitoringService.class), service.onBind(null));
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Exactly one bound connection shows the screen bound the monitoring service during setup.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertFalse(hasText(activity, "No network connection"));

        connectivity(false);
        assertTrue(hasText(activity, "No network connection"));

        connectivity(true);
        assertFalse(hasText(activity, "No network connection"));
    }
}
