/*
 * Checks the result of logging out from the settings and of cancelling phone verification: the
 * launcher starts with its task cleared, the stored access and refresh tokens are gone, and the
 * device is unregistered on the server.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.dalderel.letsapp.util.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Logging out: the device is unregistered, the tokens are gone and the login pages start afresh. */
public class LogOutTest extends AppTestCase {

    /** Checks what a log-out leaves: also used by the refused token refresh. */
    static void assertLoggedOut(Activity from) {
        // Waits with peek so that the intent can be taken and inspected on the next line.
        waitUntil("the login pages start", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // Tests only the clear-task bit, whatever other flags the intent carries.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(PreferencesHelper.getStringPreference(context(), "oauth_access_token_0", null));
        assertNull(PreferencesHelper.getStringPreference(context(), "oauth_refresh_token_0", null));
        // Awaited last because the DELETE request need not have reached the server by the time the
        // launcher starts.
        waitUntil("the device is unregistered", () -> serverGot("DELETE /api/profile/device"));
    }

    @Test
    public void logsOutFromTheSettings() {
        signIn(server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The sound checkbox turning checked is taken as the sign that the settings have loaded.
        waitUntil("the settings load", () -> ((CheckBox) settings.findViewById(R.id.chk_setting_sound)).isChecked());
        click(settings.getWindow().getDecorView(), R.id.btn_logout);
        assertLoggedOut(settings);
    }

    @Test
    public void cancellingThePhoneVerificationLogsOut() {
        VerifyPhoneActivity verify = VerifyPhoneTest.openVerifyPhone();
        click(verify.getWindow().getDecorView(), R.id.btn_cancel);
        assertLoggedOut(verify);
    }
}
