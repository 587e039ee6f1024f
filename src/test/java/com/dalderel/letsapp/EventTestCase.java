package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Opens an event's details as a list row does, and the screens that the details start. */
public abstract class EventTestCase extends AppTestCase {
    protected int ann, bob, party;

    /** Ann hosts the event, with no date or place decided yet, and invites Bob. */
    protected void annInvitesBob(String title) {
        ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, null);
        bob = server.addUser("bob@example.com", "secret123", "Bob Jones", true, null);
        party = server.addEvent(ann, title, null, bob);
    }

    protected static EventDetailsActivity openDetails(int eventId) {
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class,
            new Intent(context(), EventDetailsActivity.class).putExtra("event_id", String.valueOf(eventId))).setup().get();
        waitUntil("the event loads", () -> details.mEvent != null);
        return details;
    }

    /** Clicks a view of the screen and builds the activity that it starts. */
    protected static <T extends Activity> T clickThrough(Activity from, int viewId, Class<T> next) {
        click(root(from), viewId);
        return Robolectric.buildActivity(next, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Opens a voting screen from the details as the user, once it shows its suggestions (timings or locations). */
    protected <T extends Activity> T openVoting(int user, int viewId, Class<T> screen, String suggestions, int count) {
        signIn(user);
        T voting = clickThrough(openDetails(party), viewId, screen);
        waitUntil("the " + suggestions + " load", () -> serverGot("GET /api/events/" + party + "/" + suggestions) && rows(voting).getChildCount() == count);
        return voting;
    }

    /** The host closes voting, picking the first suggestion, shown as given. */
    protected static void closeVotingPicking(Activity voting, String shown) {
        click(root(voting), R.id.btn_close_voting);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shown, pick.getListView().getAdapter().getItem(0));
        shadowOf(pick.getListView()).performItemClick(0);
        waitUntil("the screen closes", voting::isFinishing);
    }

    /** Taps the first suggestion's vote count while the server fails the voters list: the progress dialog goes. */
    protected static void failToListTheVoters(Activity voting) {
        server.fail("GET", ".*/voters", 500);
        rows(voting).getChildAt(0).findViewById(R.id.txt_votes_count).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitUntil("the progress dialog goes", () -> !progress.isShowing());
    }

    protected static ViewGroup rows(Activity voting) {
        return (ViewGroup) voting.findViewById(R.id.lyt_voting_items);
    }

    protected static String text(Activity voting, int row, int id) {
        return ((TextView) rows(voting).getChildAt(row).findViewById(id)).getText().toString();
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** A user's pick in the date dialog, then in the time dialog that it opens. */
    protected static void pickDateAndTime(FragmentManager dialogs, int year, int month, int day, int hour, int minute) {
        DialogFragment date = (DialogFragment) dialogs.findFragmentByTag("datePicker");
        ((DatePickerDialog.OnDateSetListener) date).onDateSet(((DatePickerDialog) date.getDialog()).getDatePicker(), year, month, day);
        shadowOf(Looper.getMainLooper()).idle();
        ((TimePickerDialog.OnTimeSetListener) dialogs.findFragmentByTag("timePicker")).onTimeSet(null, hour, minute);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a view of the screen's window (a Crouton's, say) shows the text. */
    protected static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
