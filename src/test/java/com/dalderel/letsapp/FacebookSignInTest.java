/*
 * Tests the launcher's Facebook button end to end against the fake server. A shared helper clicks
 * the button, waits for the next screen to start, and checks the button's new label, the success
 * toast and a stored access token. Tests then check which screens follow: phone verification for
 * an identity with no account, or the friends list and then the events for an existing account
 * with a verified phone. A third test makes the token request fail twice before signing in on the
 * same launcher.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.dalderel.letsapp.util.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Signing in with Facebook (the stand-in's identity 100001, "Facebook User") on the launcher's first page. */
public class FacebookSignInTest extends AppTestCase {

    /**
     * The no-argument form builds a fresh launcher and runs the same checks on it.
     */
    private static LauncherActivity signInWithFacebook() {
        return signInWithFacebook(Robolectric.buildActivity(LauncherActivity.class).setup().get());
    }

    /**
     * Takes the launcher as a parameter so that a retry can reuse one whose earlier attempts
     * failed.
     */
    private static LauncherActivity signInWithFacebook(LauncherActivity launcher) {
        View page = launcher.getWindow().getDecorView();
        click(page, R.id.btn_facebook_login);
        // Waits with peek, not get, so the started intent stays queued for the caller to inspect.
        waitUntil("the next screen starts", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals("Connected as Facebook User", ((TextView) page.findViewById(R.id.btn_facebook_login)).getText().toString());
        assertEquals("Signed in successfully.", ShadowToast.getTextOfLatestToast());
        assertNotNull(PreferencesHelper.getStringPreference(launcher, "oauth_access_token_0", null));
        return launcher;
    }

    @Test
    public void aNewIdentityGetsAnAccountThatVerifiesItsPhoneNext() {
        LauncherActivity launcher = signInWithFacebook();
        // Looks up the account created for the identity's mail and pulls its "name" field out of
        // the profile JSON with a regex.
        assertEquals("Facebook User", server.act(server.userId("100001@facebook.local"), "GET", "/api/profile", null)
                .replaceAll(".*\"name\":\"([^\"]*)\".*", "$1"));
        assertEquals(VerifyPhoneActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAccountOfThatMailWithAVerifiedPhoneGoesToTheEvents() {
        // An account with this mail and a phone number already exists, so sign-in starts
        // MyFriendsListActivity first and EventsActivity second, in that order.
        server.addUser("100001@facebook.local", "secret123", "Fay Book", true, "+201000000001");
        LauncherActivity launcher = signInWithFacebook();
        assertEquals(MyFriendsListActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertEquals(EventsActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignInThatTheServerRefusesOrAnswersWithoutTokensCanBeTriedAgain() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Both statuses on the token request must end in the same failure toast, so 200 is treated
        // here as a failed sign-in too.
        for (int status : new int[]{500, 200}) {
            server.fail("POST", "/api/oauth/token", status);
            click(launcher.getWindow().getDecorView(), R.id.btn_facebook_login);
            waitUntil("the sign-in fails", () -> "Sorry, an error occurred trying to login, please try again".equals(ShadowToast.getTextOfLatestToast()));
            // The toast and server rules are reset each round, so the next wait cannot match the
            // previous toast and the failure does not carry over. After the loop the sign-in
            // succeeds and goes on to VerifyPhoneActivity.
            ShadowToast.reset();
            server.reset();
        }
        assertEquals(VerifyPhoneActivity.class.getName(), shadowOf(signInWithFacebook(launcher)).getNextStartedActivity().getComponent().getClassName());
    }
}
