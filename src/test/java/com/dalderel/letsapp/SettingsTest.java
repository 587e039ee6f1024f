/*
 * Drives SettingsActivity and ChangePasswordActivity through Robolectric against the test server.
 * It covers privacy toggles loaded from and saved to the profile, and a save tapped before the
 * profile loads. It covers a password change, proved by the app's own sign-in call, and linking
 * and unlinking the social network. It also covers password form checks, the unsaved-changes
 * dialog on back, and an account without a password. openSettings waits for the profile request
 * and for mFacebook to be set, so checkbox states read afterwards reflect the loaded profile.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.notifications.GcmBroadcastReceiver;
import com.dalderel.letsapp.util.AddToCalendarSettingsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends ScreenTestCase {

    private static boolean checked(SettingsActivity settings, int id) {
        return ((CheckBox) settings.findViewById(id)).isChecked();
    }

    private SettingsActivity openSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Both conditions are needed: the request may be logged before the screen has applied its
        // answer.
        waitUntil("the settings load", () -> serverGot("GET /api/profile") && settings.mFacebook != null);
        return settings;
    }

    @Test
    public void privacySettingsLoadFromTheProfileAndAreSavedOnTheServer() {
        int ann = signInAnn();
        // Sound on and hide-friends on, so show-friends starts unchecked and show-events checked:
        // each show box is the inverse of its hide setting.
        server.act(ann, "PATCH", "/api/profile", "{\"user\":{\"setting_sound\":true,\"setting_hide_friends\":true}}");
        SettingsActivity settings = openSettings();
        assertTrue(checked(settings, R.id.chk_setting_sound));
        assertFalse(checked(settings, R.id.chk_setting_show_friends));
        assertTrue(checked(settings, R.id.chk_setting_show_events));

        View screen = settings.getWindow().getDecorView();
        // Each tap flips a box: sound off, friends shown, events hidden, add-to-calendar on.
        click(screen, R.id.chk_setting_sound);
        click(screen, R.id.chk_setting_show_friends);
        click(screen, R.id.chk_setting_show_events);
        click(screen, R.id.chk_setting_add_to_calendar);
        // With changes pending, the right bar button reads Apply.
        assertEquals("Apply", ((TextView) settings.findViewById(R.id.bar_btn_right)).getText().toString());
        click(screen, R.id.bar_btn_right);

        waitUntil("the settings are saved", () -> "Settings saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(settings.isFinishing());
        String me = server.act(ann, "GET", "/api/profile", null);
        // The server now has hide_friends false, hide_events true and sound false, the inverses of
        // the show boxes after the taps.
        assertTrue(me, me.contains("\"setting_hide_friends\":false") && me.contains("\"setting_hide_events\":true")
                && me.contains("\"setting_sound\":false"));
        // The add-to-calendar choice is read back through AddToCalendarSettingsHelper rather than
        // from the profile.
        assertTrue(AddToCalendarSettingsHelper.isOn(settings));

        // Zeroes the receiver's static count before the push, as PushNotificationsTest does before
        // each test.
        GcmBroadcastReceiver.numberOfNotificationsDisplayed = 0;
        PushNotificationsTest.push("Ann Smith: hi", "{\"namespace\":\"comments\",\"trigger\":\"create\",\"user_id\":" + ann + ",\"event_id\":7}");
        // With sound turned off and saved, the push's notification has no DEFAULT_SOUND.
        assertEquals("the push is silent", 0, PushNotificationsTest.shown().get(0).defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void saveBeforeTheSettingsLoadSendsNothing() {
        signInAnn();
        // only the main looper hands the profile's answer on, so Save is tapped before it
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).create().get();
        settings.findViewById(R.id.bar_btn_right).performClick();
        waitUntil("the settings load", () -> settings.mFacebook != null);
        // Even after the load, no PATCH went out: the early Save sent nothing.
        assertFalse(serverGot("PATCH /api/profile"));
    }

    /** The status that the app's own e-mail sign-in call gets from the server. */
    private static int signInStatus(String email, String password) {
        // One-element array so the anonymous listener can store the status; 0 means no answer has
        // come yet.
        int[] status = {0};
        ResponseListener listener = new ResponseListener() {
            public void onStart(int id, String route, LoadingTaskUiParams params) {
            }

            // The code is taken from onFinish; the other callbacks are left empty.
            public void onFinish(int id, String route, String response, int code, LoadingTaskUiParams params, boolean cached) {
                status[0] = code;
            }

            public void onSuccess(int id, String route, String response, LoadingTaskUiParams params, boolean cached) {
            }

            public void onFailure(int id, String route, String response, int code, LoadingTaskUiParams params, boolean cached) {
            }
        };
        // Calls the app's login route with request id 1 and waits until the listener has stored a
        // non-zero code.
        ApiRouter.postLogin(1, email, password, listener, context());
        waitUntil("the sign-in answers", () -> status[0] != 0 && listener != null);
        return status[0];
    }

    @Test
    public void aChangedPasswordSignsInAndTheOldOneNoLonger() {
        signInAnn();
        SettingsActivity settings = openSettings();
        click(settings.getWindow().getDecorView(), R.id.btn_change_password);
        // The change-password button starts ChangePasswordActivity, built here from the recorded
        // intent.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        View form = change.getWindow().getDecorView();
        type(form, R.id.edtxt_old_password, "secret123");
        type(form, R.id.edtxt_password, "newsecret456");
        type(form, R.id.edtxt_password_confirmation, "newsecret456");
        click(form, R.id.btn_change_password);

        waitUntil("the password is changed", () -> "password changed successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(change.isFinishing());
        // The new password signs in with 200 and the old one is refused with 401.
        assertEquals(200, signInStatus("ann@example.com", "newsecret456"));
        assertEquals(401, signInStatus("ann@example.com", "secret123"));
    }

    @Test
    public void linkingFacebookAddsTheNetworkAndUnlinkingRemovesIt() {
        int ann = signInAnn();
        SettingsActivity settings = openSettings();
        // Checking the box links the network and greets with a toast; the right bar button then
        // saves it to the profile.
        click(settings.getWindow().getDecorView(), R.id.chk_setting_connect_facebook);
        waitUntil("Facebook greets me", () -> "Welcome Facebook User".equals(ShadowToast.getTextOfLatestToast()));
        click(settings.getWindow().getDecorView(), R.id.bar_btn_right);
        waitUntil("the network is added", () -> server.act(ann, "GET", "/api/profile", null).contains("\"provider\":\"facebook\""));

        // A fresh screen shows the linked network as checked; unchecking it and saving sends a
        // DELETE for the network.
        settings = openSettings();
        assertTrue(checked(settings, R.id.chk_setting_connect_facebook));
        click(settings.getWindow().getDecorView(), R.id.chk_setting_connect_facebook);
        click(settings.getWindow().getDecorView(), R.id.bar_btn_right);
        waitUntil("the network is removed", () -> serverGot("DELETE /api/profile/networks/facebook")
                && !server.act(ann, "GET", "/api/profile", null).contains("\"provider\":\"facebook\""));
    }

    @Test
    public void emptyOrMismatchedPasswordsAreRefusedAndAWrongOldOneFails() {
        signInAnn();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        View form = change.getWindow().getDecorView();

        // Each click checks one rule in turn: old password empty, new password empty, then
        // mismatch; each shows a Crouton message.
        clickThenSeeCrouton(change, R.id.btn_change_password, "Old Password can't be empty.");
        type(form, R.id.edtxt_old_password, "wrong");
        clickThenSeeCrouton(change, R.id.btn_change_password, "New Password can't be empty.");
        type(form, R.id.edtxt_password, "newsecret456");
        type(form, R.id.edtxt_password_confirmation, "newsecret457");
        clickThenSeeCrouton(change, R.id.btn_change_password, "New Password and Password confirmation don't match.");
        assertFalse(serverGot("PATCH /api/profile"));

        type(form, R.id.edtxt_password_confirmation, "newsecret456");
        // A wrong old password passes the form checks but is refused by the server, and the screen
        // stays open.
        clickThenSeeCrouton(change, R.id.btn_change_password, "Error changing password, please make sure your old password is correct.");
        assertFalse(change.isFinishing());
        // The old password still signs in with 200, so nothing changed.
        assertEquals(200, signInStatus("ann@example.com", "secret123"));
    }

    @Test
    public void leavingWithUnsavedChangesAsksAndCanApplyThem() {
        int ann = signInAnn();
        server.act(ann, "PATCH", "/api/profile", "{\"user\":{\"setting_sound\":true}}");
        SettingsActivity settings = openSettings();
        // Flips sound from on to off, then back is pressed with the change unsaved.
        click(settings.getWindow().getDecorView(), R.id.chk_setting_sound);
        settings.onBackPressed();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unsaved changes found", shadowOf(dialog).getTitle().toString());
        // The positive button applies the change, so sound ends up false on the server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the settings are saved", () -> "Settings saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.act(ann, "GET", "/api/profile", null).contains("\"setting_sound\":false"));
    }

    @Test
    public void aFacebookCreatedAccountHasNoPasswordToChangeNorFacebookToUnlink() {
        // A null password makes an account without one; its change-password button is hidden and
        // the network box is disabled.
        int fay = server.addUser("fay@example.com", null, "Fay Book", true, "+201000000003");
        signIn(fay);
        SettingsActivity settings = openSettings();
        assertEquals(View.GONE, settings.findViewById(R.id.btn_change_password).getVisibility());
        assertFalse(settings.findViewById(R.id.chk_setting_connect_facebook).isEnabled());
    }
}
