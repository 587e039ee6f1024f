/*
 * Runs the launcher's e-mail login page against the test server in three cases: a right password,
 * a wrong password, and a token answer the server is made to fail. Each test adds Ann to the
 * server, builds LauncherActivity, and moves to the e-mail page through emailLoginPage. It then
 * types the e-mail and password and clicks login. Finally it checks the activities started next,
 * the stored access token, or the toast and the loading view.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalderel.letsapp.util.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestCase {

    /**
     * Selects pager item 0 without animation. It then returns the root view of the e-mail field,
     * so that type and click can find the form's ids under one view.
     */
    private View emailLoginPage(LauncherActivity launcher) {
        ((ViewPager) launcher.findViewById(R.id.pgr)).setCurrentItem(0, false);
        // Waits for the e-mail field to exist before getRootView is called, because getRootView
        // would throw on a null view.
        waitUntil("the e-mail page shows", () -> launcher.findViewById(R.id.edtxt_email) != null);
        View page = launcher.findViewById(R.id.edtxt_email).getRootView();
        return page;
    }

    @Test
    public void signsInWithEmailAndPasswordThenOpensTheEvents() {
        server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View page = emailLoginPage(launcher);

        type(page, R.id.edtxt_email, "ann@example.com");
        type(page, R.id.edtxt_password, "secret123");
        click(page, R.id.btn_login);

        // peek leaves the intent queued, so the two getNextStartedActivity calls below read both
        // started screens in order.
        waitUntil("the next screen starts", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        // the events, with the friends list on top on the first run
        assertEquals(MyFriendsListActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertEquals(EventsActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // Reads the same preference key that TokenRefreshTest reads for the stored access token.
        assertNotNull(PreferencesHelper.getStringPreference(launcher, "oauth_access_token_0", null));
    }

    @Test
    public void aWrongPasswordShowsTheCredentialsToast() {
        server.addUser("ann@example.com", "secret123", "Ann Smith", true, null);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View page = emailLoginPage(launcher);

        type(page, R.id.edtxt_email, "ann@example.com");
        type(page, R.id.edtxt_password, "wrong");
        click(page, R.id.btn_login);

        // The login answer is handled after the click returns, so the toast is awaited before its
        // text is compared.
        waitUntil("a toast shows", () -> ShadowToast.getLatestToast() != null);
        assertEquals(launcher.getString(R.string.err_credentials_incorrect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAnswerWithoutTheTokensHidesTheSpinnerAndAsksToTryAgain() {
        server.addUser("ann@example.com", "secret123", "Ann Smith", true, null);
        // The token call is answered with status 200, but per the test name without tokens. The
        // app's failure path must therefore run even though the call succeeded at the HTTP level.
        server.fail("POST", "/api/oauth/token", 200);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View page = emailLoginPage(launcher);

        type(page, R.id.edtxt_email, "ann@example.com");
        type(page, R.id.edtxt_password, "secret123");
        click(page, R.id.btn_login);

        waitUntil("a toast shows", () -> ShadowToast.getLatestToast() != null);
        assertEquals(launcher.getString(R.string.err_please_try_again), ShadowToast.getTextOfLatestToast());
        // The loading view is read from the same page view the form was typed into, and it must be
        // hidden after the failure.
        assertEquals(View.GONE, page.findViewById(R.id.lyt_loading).getVisibility());
    }
}
