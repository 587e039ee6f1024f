/*
 * Tests the login page's e-mail page and the register screen against the test server and the mails
 * it records. launchToEmailPage opens the launcher on that page. register drives the register
 * screen that the page starts, as a user would. Field errors are read from the text fields, and
 * server replies are read from toasts. Tests that must stay off the network check that the server
 * saw no request at all.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dalderel.letsapp.server.LetsAppServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The e-mail account jobs of the login page: its field checks, registering, the confirmation mail, the password reset. */
public class EmailAccountTest extends AppTestCase {

    /** The launcher, swiped to its e-mail page. */
    static LauncherActivity launchToEmailPage() {
        // setCurrentItem on the next line moves to page 0 without the swipe animation.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((ViewPager) launcher.findViewById(R.id.pgr)).setCurrentItem(0, false);
        // Runs pending main-looper work so the page change is done before anything is typed.
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    /**
     * Returns the field's error text, or null when the field shows none.
     */
    private static String error(View page, int id) {
        CharSequence error = ((TextView) page.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static String toast() {
        // Server replies arrive asynchronously, so this waits for a toast before reading its text.
        waitUntil("a toast shows", () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Registers through the register screen of the e-mail page, as a user fills it in. */
    private static RegisterActivity register(LauncherActivity launcher, String name, String email, String password) {
        click(launcher.getWindow().getDecorView(), R.id.btn_register);
        // Clicking register only records an intent. The test builds the register activity from
        // that intent itself.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        View form = register.getWindow().getDecorView();
        type(form, R.id.edtxt_name, name);
        type(form, R.id.edtxt_email, email);
        type(form, R.id.edtxt_password, password);
        click(form, R.id.btn_register);
        return register;
    }

    private static LetsAppServer.Mail lastMail() {
        List<LetsAppServer.Mail> mails = server.mails();
        // This takes the mail sent most recently. An empty mail list would throw an
        // IndexOutOfBoundsException here.
        return mails.get(mails.size() - 1);
    }

    @Test
    public void emptyOrMalformedFieldsShowTheirErrorsAndSendNothing() {
        View page = launchToEmailPage().getWindow().getDecorView();
        ((TextView) page.findViewById(R.id.edtxt_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Pressing done on the empty password field checks the whole form, and the empty e-mail is
        // reported first.
        assertEquals(context().getString(R.string.err_email_empty), error(page, R.id.edtxt_email));
        type(page, R.id.edtxt_email, "ann.example.com");
        click(page, R.id.btn_login);
        // "ann.example.com" has no "@", so it counts as malformed rather than empty.
        assertEquals(context().getString(R.string.err_email_invalid), error(page, R.id.edtxt_email));
        type(page, R.id.edtxt_email, "ann@example.com");
        click(page, R.id.btn_login);
        // Once the e-mail is valid, the empty password is the next error.
        assertEquals(context().getString(R.string.err_password_empty), error(page, R.id.edtxt_password));
        // resending the confirmation and resetting the password need the e-mail too
        type(page, R.id.edtxt_email, "");
        click(page, R.id.btn_resend);
        assertEquals(context().getString(R.string.err_email_empty), error(page, R.id.edtxt_email));
        type(page, R.id.edtxt_email, "");
        click(page, R.id.btn_reset);
        assertEquals(context().getString(R.string.err_email_empty), error(page, R.id.edtxt_email));
        // No request reached the server, so all of these checks run on the device.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void registersAnAccountThatSignsInOnceItsMailIsConfirmed() throws Exception {
        LauncherActivity launcher = launchToEmailPage();
        RegisterActivity register = register(launcher, "Ann Smith", "ann@example.com", "secret123");
        // The register screen finishes once the server accepts the account.
        waitUntil("the register screen closes", register::isFinishing);

        View page = launcher.getWindow().getDecorView();
        type(page, R.id.edtxt_email, "ann@example.com");
        type(page, R.id.edtxt_password, "secret123");
        click(page, R.id.btn_login);
        // The account exists but its mail is not yet confirmed, so the server rejects the sign-in
        // as bad credentials.
        assertEquals(context().getString(R.string.err_credentials_incorrect), toast());

        // the user opens the link of the mail in a browser
        Matcher link = Pattern.compile("http\\S+").matcher(lastMail().body);
        assertTrue(link.find());
        // Opening the link confirms the account on the server, which answers 200.
        assertEquals(200, ((HttpURLConnection) new URL(link.group()).openConnection()).getResponseCode());
        // The e-mail and password are still typed in, so login is simply pressed again.
        click(page, R.id.btn_login);
        waitUntil("the next screen starts", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(VerifyPhoneActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerChecksItsFieldsAndShowsTheServersError() {
        server.addUser("ann@example.com", "secret123", "Ann Smith", true, null);
        LauncherActivity launcher = launchToEmailPage();
        // A name made only of a space counts as empty.
        View form = register(launcher, " ", "ann@example.com", "secret123").getWindow().getDecorView();
        assertEquals("Name can't be empty", error(form, R.id.edtxt_name));
        type(form, R.id.edtxt_name, "Ann Smith");
        // "ann@example" has no dot after the "@" and is rejected as invalid.
        type(form, R.id.edtxt_email, "ann@example");
        click(form, R.id.btn_register);
        assertEquals("Invalid email address", error(form, R.id.edtxt_email));
        type(form, R.id.edtxt_email, "ann@example.com");
        // "secret" is six characters, below the eight required.
        type(form, R.id.edtxt_password, "secret");
        click(form, R.id.btn_register);
        assertEquals("Password should be at least 8 characters long.", error(form, R.id.edtxt_password));
        assertTrue(server.requests().isEmpty());

        type(form, R.id.edtxt_password, "secret123");
        click(form, R.id.btn_register);
        // The e-mail was registered in advance, so the server refuses it and its message shows as
        // a toast.
        assertEquals("Email has already been taken", toast());
    }

    @Test
    public void resendsTheConfirmationMail() {
        LauncherActivity launcher = launchToEmailPage();
        RegisterActivity register = register(launcher, "Ann Smith", "ann@example.com", "secret123");
        waitUntil("the register screen closes", register::isFinishing);

        View page = launcher.getWindow().getDecorView();
        type(page, R.id.edtxt_email, "ann@example.com");
        click(page, R.id.btn_resend);
        assertEquals("Verification sent, please check your email", toast());
        // One mail came from registering and a second from the resend.
        assertEquals(2, server.mails().size());
        assertEquals("ann@example.com Confirmation instructions", lastMail().to + " " + lastMail().subject);
    }

    @Test
    public void resetsAForgottenPasswordByMail() {
        server.addUser("ann@example.com", "secret123", "Ann Smith", true, null);
        View page = launchToEmailPage().getWindow().getDecorView();
        type(page, R.id.edtxt_email, "ann@example.com");
        click(page, R.id.btn_reset);
        assertEquals("Please check your email to reset your password", toast());
        assertEquals("ann@example.com Reset password instructions", lastMail().to + " " + lastMail().subject);
    }

    @Test
    public void anUnknownAddressShowsTheServersError() {
        View page = launchToEmailPage().getWindow().getDecorView();
        type(page, R.id.edtxt_email, "bob@example.com");
        click(page, R.id.btn_reset);
        // No account uses this address, and the server's error is shown as it comes.
        assertEquals("Email not found", toast());
    }
}
