/*
 * Tests for editing an existing event. The `@Before` method sets up a picnic through annInvitesBob
 * and gives it a category and a tag line. It then signs ann in, fires action_edit from the details
 * screen's popup menu, and builds EditEventActivity from the intent that started. Tests move
 * through the editor's pager pages, submit, and then run EventEditingService by hand, checking its
 * final notification and the PATCH it sent. The controller is kept so tests can recreate the
 * activity as a rotation would; `edit` must be reassigned after each recreate, because the old
 * instance is destroyed.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalderel.letsapp.fragments.EditEventStep2Fragment;
import com.dalderel.letsapp.fragments.EditEventStep3Fragment;
import com.dalderel.letsapp.server.LetsAppServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

public class EventEditTest extends EventTestCase {
    /**
     * Kept beyond setup so tests can call recreate(), which stands for a screen rotation.
     */
    private ActivityController<EditEventActivity> controller;
    private EditEventActivity edit;

    @Before
    public void theHostEditsAnUndatedPicnic() {
        annInvitesBob("Picnic");
        server.act(ann, "PATCH", "/api/events/" + party, "{\"event\":{\"category_id\":\"3\",\"tag_line\":\"Bring food\"}}");
        signIn(ann);
        EventDetailsActivity details = openDetails(party);
        // The popup menu sits in a private field of the details screen, and ReflectionHelpers
        // reads it.
        PopupMenu menu = ReflectionHelpers.getField(details, "mEventActionsMenu");
        menu.getMenu().performIdentifierAction(R.id.action_edit, 0);
        // Starting the edit only records an intent; the editor is built from it, with setup()
        // running it up to resumed.
        controller = Robolectric.buildActivity(EditEventActivity.class, shadowOf(details).getNextStartedActivity()).setup();
        edit = controller.get();
        // The editor reads the guests with a request of its own, and tests must not change guests
        // before that list is there.
        waitUntil("the guests are read", () -> serverGot("GET /api/events/" + party + "/guests") && edit.getGuests() != null);
    }

    private <T extends Fragment> T step(Class<T> type) {
        // Takes the first fragment of the requested type that the activity's fragment manager
        // holds; the pager's pages are looked up this way, since they have no tags.
        for (Fragment page : edit.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return type.cast(page);
            }
        }
        // Fails the test at once when the page has not been created, instead of returning null.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private View step4() {
        ((ViewPager) edit.findViewById(R.id.pgr)).setCurrentItem(3);
        // The root view lets callers find any field on the page through the submit button's tree.
        return edit.findViewById(R.id.btn_create_event).getRootView();
    }

    /** Runs the editing service that the editor started, as the system would, until its last notification. */
    private Notification runEditingService(String text) {
        Intent service;
        do {
            // Other services may have been started before it, so they are skipped until the
            // EventEditingService intent comes up.
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(EventEditingService.class.getName()));
        // The service is run with flags 0 and start id 1; nothing else would run it under
        // Robolectric.
        Robolectric.buildService(EventEditingService.class, service).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service may post progress notifications first, so the wait ends only when a single
        // notification shows the expected final text.
        waitUntil("the service is done", () -> notifications.getActiveNotifications().length == 1
            && text.equals(shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText()));
        return notifications.getActiveNotifications()[0].getNotification();
    }

    private LetsAppServer.Request patch() {
        // Takes the first PATCH to the event itself; get() throws if the service never sent one.
        return server.requests().stream().filter(r -> r.method.equals("PATCH") && r.path.equals("/api/events/" + party)).findFirst().get();
    }

    @Test
    public void sendsTheChangesWithTheCoverAndTheDetailsShowThem() {
        View step4 = step4();
        assertEquals("Done Editing", ((TextView) step4.findViewById(R.id.btn_create_event)).getText().toString());
        type(step4, R.id.edtxt_event_name, "Picnic in the park");
        click(step4, R.id.btn_add_description);
        AlertDialog description = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(description).getView()).setText("Bring blankets");
        description.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(step4, R.id.btn_create_event);
        // The editor closes at once and leaves the upload to the service, so only a toast confirms
        // the submit here.
        assertEquals("Editing event", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());

        Notification done = runEditingService("Event Edited");
        // The PATCH is multipart, and it carries the cover image as a file part named
        // event[cover].
        assertTrue(patch().body.contains("name=\"event[cover]\"; filename=\"cover.jpeg\""));
        // The done notification's content intent opens the edited event's details, and those are
        // built from it here.
        EventDetailsActivity edited = Robolectric.buildActivity(EventDetailsActivity.class, shadowOf(done.contentIntent).getSavedIntent()).setup().get();
        waitUntil("the edited event loads", () -> edited.mEvent != null);
        assertEquals("Picnic in the park", ((TextView) edited.findViewById(R.id.txt_event_name)).getText().toString());
        assertEquals("Bring blankets", ((TextView) edited.findViewById(R.id.txt_event_tag_line)).getText().toString());
    }

    @Test
    public void setsADateRefusesAnEmptyNameAndNotifiesAFailedEdit() {
        ((ViewPager) edit.findViewById(R.id.pgr)).setCurrentItem(1);
        EditEventStep2Fragment step2 = step(EditEventStep2Fragment.class);
        // Voting on the time is on for this undated picnic, so it is switched off before a date
        // can be set.
        click(step2.getView(), R.id.btn_enable_voting);
        click(step2.getView(), R.id.btn_set_date);
        pickDateAndTime(step2.getChildFragmentManager(), 2040, Calendar.JUNE, 14, 19, 30);
        // 14 June 2040 falls on a Thursday, and 19:30 is shown in 12-hour form as 07:30 PM.
        assertEquals("Thu Jun 14, 2040 07:30 PM", ((TextView) step2.getView().findViewById(R.id.btn_set_date)).getText().toString());

        View step4 = step4();
        type(step4, R.id.edtxt_event_name, "");
        click(step4, R.id.btn_create_event);
        // The empty name is caught on the device; no request is sent and the editor stays open.
        assertTrue(shows(root(edit), "Event Name can't be empty"));
        assertFalse(edit.isFinishing());

        type(step4, R.id.edtxt_event_name, "Picnic");
        click(step4, R.id.btn_create_event);
        // The event is deleted before the service runs, so its PATCH fails.
        server.act(ann, "DELETE", "/api/events/" + party, null);
        Notification failed = runEditingService("Event Editing Failed");
        // The chosen local time is sent, followed by seconds and an offset that depend on the
        // machine.
        assertTrue(patch().body.contains("2040-06-14T19:30:"));
        // Tapping the failure notification reopens the form in CreateEventActivity.
        assertEquals(CreateEventActivity.class.getName(), shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void mailsTheEmailGuestAndSendsTheContactsNameWhileTheTimeIsUpForVote() {
        click(root(edit), R.id.btn_event_guests);
        // The guest picker's answer holds one email guest and one phone contact, and is built by
        // CreateEventTest.
        CreateEventTest.answer(edit, CreateEventTest.emailAndContactGuests());
        click(step4(), R.id.btn_create_event);

        // The email guest gets a mail intent from the editor itself, before the service sends
        // anything.
        assertTrue(CreateEventTest.mailToDina(edit).startsWith("I've invited you to Picnic, to share"));
        runEditingService("Event Edited");
        String guests = server.act(ann, "GET", "/api/events/" + party + "/guests", null);
        // The contact joins the event under the name it has on the device; the request-sent
        // message is printed if the check fails.
        assertTrue(guests, guests.contains("\u041c\u0430\u0440\u0438\u044f \u0418\u0432\u0430\u043d\u043e\u0432\u0430"));
    }

    @Test
    public void keepsTheVotingChoicesAndAnOpenPickerWhenTheScreenRotates() {
        // voting is on for the undated, unplaced picnic: the host turns both off
        click(step(EditEventStep2Fragment.class).getView(), R.id.btn_enable_voting);
        click(step(EditEventStep3Fragment.class).getView(), R.id.btn_enable_voting);
        // After the recreation the toggles are read from the new activity's fragments, so a
        // saved-state loss would show here.
        edit = controller.recreate().get();
        assertFalse(step(EditEventStep2Fragment.class).getView().findViewById(R.id.btn_enable_voting).isSelected());
        assertFalse(step(EditEventStep3Fragment.class).getView().findViewById(R.id.btn_enable_voting).isSelected());
        click(step4(), R.id.btn_create_event);
        // With voting off and no time set, the submit is refused with this message.
        assertTrue(shows(root(edit), "Please pick time or mark time as up for votes."));

        click(step(EditEventStep2Fragment.class).getView(), R.id.btn_set_date);
        // Recreated while the date picker is open, to show the picker fragment survives.
        edit = controller.recreate().get();
        // The fragment manager is fetched again after each recreation, because the old one belongs
        // to the destroyed fragment.
        FragmentManager pickers = step(EditEventStep2Fragment.class).getChildFragmentManager();
        ((DatePickerDialog.OnDateSetListener) pickers.findFragmentByTag("datePicker")).onDateSet(null, 2040, Calendar.JUNE, 14);
        shadowOf(Looper.getMainLooper()).idle();
        // A second recreation now falls between the date and the time picks.
        edit = controller.recreate().get();
        pickers = step(EditEventStep2Fragment.class).getChildFragmentManager();
        ((TimePickerDialog.OnTimeSetListener) pickers.findFragmentByTag("timePicker")).onTimeSet(null, 19, 30);
        shadowOf(Looper.getMainLooper()).idle();
        // The date chosen before the second rotation is kept and combined with the time picked
        // after it.
        assertEquals("Thu Jun 14, 2040 07:30 PM", ((TextView) step(EditEventStep2Fragment.class).getView().findViewById(R.id.btn_set_date)).getText().toString());
    }

    @Test
    public void dismissingTheRepeatOrReminderOptionsLeavesThemOff() {
        // The repeat toggle sits on the last page and the reminder toggle on the date page; each
        // one opens an options dialog when tapped.
        for (View toggle : new View[]{step4().findViewById(R.id.btn_enable_repeats), step(EditEventStep2Fragment.class).getView().findViewById(R.id.btn_enable_reminders)}) {
            toggle.performClick();
            // Cancelling the options dialog, rather than confirming it, must leave the toggle
            // unselected.
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(toggle.isSelected());
        }
    }
}
