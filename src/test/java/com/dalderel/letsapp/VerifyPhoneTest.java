/*
 * Runs phone verification for an account the server creates with its phone unverified.
 * openVerifyPhone logs that account in directly through Session with server tokens, then opens
 * VerifyPhoneActivity. The tests pick a country from a dialog and enter a number. They read the
 * code the server texted with smsCode and type it. They check the toasts, which views are shown or
 * hidden, Session.isUserMobileVerified, and the screens started after success.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Verifying the phone number of a signed-in account whose phone isn't verified yet. */
public class VerifyPhoneTest extends AppTestCase {

    static VerifyPhoneActivity openVerifyPhone() {
        // The account is added with false and no phone, and its first two server tokens are passed
        // to Session.login.
        String[] tokens = server.tokens(server.addUser("ann@example.com", "secret123", "Ann Smith", false, null));
        // Logging in through Session skips the login screen, so the verify screen opens for an
        // already signed-in account.
        Session.login(context(), tokens[0], tokens[1], false);
        return Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
    }

    private static void pickCountry(View screen, String item) {
        // The country field opens a list dialog. The helper waits for the dialog and its list view
        // before reading items.
        click(screen, R.id.edt_country_code);
        waitUntil("the country list shows", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by equals to the full entry text, such as "United States (+1)". A
            // text that matches nothing picks nothing.
            if (item.equals(items.getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Runs the main looper's pending work so the pick is applied before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterNumber(View screen, String number) {
        type(screen, R.id.edt_mobile_number, number);
        click(screen, R.id.btn_enter_mobile_number);
        // Any toast ends the wait. A toast left over from an earlier call would end it at once, so
        // callers reset ShadowToast between entries.
        waitUntil("a toast shows", () -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void verifiesTheNumberWithTheTextedCodeThenOpensTheEvents() {
        VerifyPhoneActivity verify = openVerifyPhone();
        View screen = verify.getWindow().getDecorView();
        pickCountry(screen, "United States (+1)");
        // The field shows only the dialling code taken from the picked entry.
        assertEquals("+1", ((TextView) screen.findViewById(R.id.edt_country_code)).getText().toString());
        enterNumber(screen, "2025550123");
        assertEquals("Phone Number Entered Successfully!!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.holder_mobile_number).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edt_code).getVisibility());

        // The code is looked up under the full number: "+1" followed by "2025550123" gives
        // "+12025550123".
        type(screen, R.id.edt_code, server.smsCode("+12025550123"));
        click(screen, R.id.btn_send_request_code);
        waitUntil("the next screen starts", () -> shadowOf(verify).peekNextStartedActivity() != null);
        assertEquals("Phone Number Verified Successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(Session.isUserMobileVerified(context()));
        // After success the friends list starts, then the events, in the same order as after
        // sign-in.
        assertEquals(MyFriendsListActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        assertEquals(EventsActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongNumberOrCodeShowsTheError() {
        VerifyPhoneActivity verify = openVerifyPhone();
        View screen = verify.getWindow().getDecorView();
        // Before any pick the field holds the default "+20".
        assertEquals("+20", ((TextView) screen.findViewById(R.id.edt_country_code)).getText().toString());
        enterNumber(screen, "12");
        assertEquals("Phone number is invalid", ShadowToast.getTextOfLatestToast());
        // Without this reset, the next enterNumber would see the "invalid" toast and stop waiting
        // before the new answer arrives.
        ShadowToast.reset();
        enterNumber(screen, "1001234567");
        assertEquals("Phone Number Entered Successfully!!", ShadowToast.getTextOfLatestToast());
        // "+20" and "1001234567" combine to "+201001234567". A code stored under that number shows
        // the number was accepted.
        assertNotNull(server.smsCode("+201001234567"));

        type(screen, R.id.edt_code, "wrong");
        click(screen, R.id.btn_send_request_code);
        // The verification error is found among the screen's visible texts, collected by
        // StartAppTest.visibleTexts, and not in a toast.
        waitUntil("the error shows", () -> StartAppTest.visibleTexts(screen, new ArrayList<String>()).contains("Error Verifying Number"));
        assertFalse(Session.isUserMobileVerified(context()));
    }
}
