/*
 * Drives the four-step event wizard under Robolectric against the test server, filling each step
 * through its views and through the dialogs and result intents the real pickers would give.
 * Helpers find a step's fragment by class name, answer started activities, write JPEG photos, pick
 * a category once the list has loaded and fill the description dialog. The tests cover one event
 * from the events screen through the creation service's notification to the server and back into
 * the list, e-mail and contact guests, state kept across recreation, dismissed option dialogs, the
 * create button's validation order and the drawer's offline check.
 */
package com.dalderel.letsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalderel.letsapp.data.Place;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.fragments.CategoryPickerFragment;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CreateEventTest extends AppTestCase {

    /** The view of the wizard's step (1-4). */
    static View step(CreateEventActivity wizard, int number) {
        // getFragments can hold null entries, hence the null check; matching on the simple class
        // name means each step's fragment class must keep the CreateEventStepNFragment naming.
        for (Fragment fragment : wizard.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getClass().getSimpleName().equals("CreateEventStep" + number + "Fragment")) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no step " + number);
    }

    /** Hands a result back to the activity that the wizard started last, as that activity would. */
    static Intent answer(Activity activity, Intent result) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each answer consumes
        // one started activity; receiveResult then delivers RESULT_OK to onActivityResult as if
        // that screen had finished.
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        return started;
    }

    /** Writes a photo to the file, as the gallery or the crop screen would. */
    static File photo(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 20 bitmap compressed to JPEG at quality 90 gives a small but real image
            // file.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static void pickCategory(CreateEventActivity wizard, int position) {
        click(step(wizard, 1), R.id.btn_pick_category);
        // The picker must be shown under the "category_picker" tag; its list adapter is only set
        // once the categories arrive, hence the wait.
        CategoryPickerFragment categories = (CategoryPickerFragment) wizard.getSupportFragmentManager().findFragmentByTag("category_picker");
        waitUntil("the categories loaded", () -> categories.getListAdapter() != null);
        ListView list = categories.getListView();
        // performItemClick needs a row view, built here from the adapter, and the position is
        // passed as the id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void describe(View basics, String description) {
        click(basics, R.id.btn_add_description);
        // The dialog's custom view must be the EditText itself for the cast below to hold.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(description);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createsAnEventInFourStepsThenListsIt() throws IOException {
        int ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001");
        int bob = server.addUser("bob@example.com", "secret123", "Bob Jones", true, "+201000000002");
        server.befriend(ann, bob);
        signIn(ann);
        ActivityController<EventsActivity> eventsController = Robolectric.buildActivity(EventsActivity.class).setup();
        EventsActivity events = eventsController.get();
        View upcomingPage = ((EventsActivity.EventsPagerAdapter) events.mPagerAdapter).mUpcomingEventsFragment.getView();
        // Waiting for the empty message makes sure the first load has finished before an event is
        // created.
        waitUntil("the empty list says so", () -> hasText(events, "No events to show") && upcomingPage.findViewById(R.id.txt_empty).isShown());
        click(events.getWindow().getDecorView(), R.id.bar_btn_right);
        Intent create = shadowOf(events).getNextStartedActivity();
        assertEquals(CreateEventActivity.class.getName(), create.getComponent().getClassName());
        CreateEventActivity wizard = Robolectric.buildActivity(CreateEventActivity.class, create).setup().get();

        // 1: category and guests
        pickCategory(wizard, 1);
        assertEquals("Coffee", ((TextView) step(wizard, 1).findViewById(R.id.btn_pick_category)).getText().toString());
        click(step(wizard, 1), R.id.btn_event_guests);
        // The guest is fetched as Ann and parsed with the app's Gson, so the parcel handed back
        // has the shape the people picker would return.
        User bobUser = GsonHelper.getGson().fromJson(server.act(ann, "GET", "/api/users/" + bob, null), User.class);
        Intent picker = answer(wizard, new Intent().putExtra("selected", new Parcelable[]{bobUser}));
        assertEquals(PeoplePickerActivityNew.class.getName(), picker.getComponent().getClassName());

        // 2: date and time
        click(wizard.getWindow().getDecorView(), R.id.bar_btn_right);
        click(step(wizard, 2), R.id.btn_set_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 1 is February; confirming the date opens the
        // time picker, which is why the latest dialog is read again after idling.
        date.updateDate(2031, 1, 22);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(19, 30);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 19:30 shows as 07:30 PM, and 22 Feb 2031 is a Saturday.
        assertEquals("Sat Feb 22, 2031 07:30 PM", ((TextView) step(wizard, 2).findViewById(R.id.btn_set_date)).getText().toString());

        // 3: place
        click(wizard.getWindow().getDecorView(), R.id.bar_btn_right);
        click(step(wizard, 3), R.id.btn_set_place);
        Place tower = new Place();
        tower.name = "Cairo Tower";
        tower.address = "Zamalek, Cairo";
        tower.latitude = 30.0459;
        tower.longitude = 31.2243;
        tower.foursquare_id = "4b0588a2f964a52047d922e3";
        assertEquals(PlacePickerActivity.class.getName(), answer(wizard, new Intent().putExtra("place", tower)).getComponent().getClassName());
        assertEquals("Cairo Tower", ((TextView) step(wizard, 3).findViewById(R.id.btn_set_place)).getText().toString());

        // 4: cover photo, name and description
        click(wizard.getWindow().getDecorView(), R.id.bar_btn_right);
        View basics = step(wizard, 4);
        click(basics, R.id.lyt_pick_photo);
        // The picked photo goes back as a file Uri; the wizard then starts a crop activity whose
        // "output" extra names the file the crop must write.
        answer(wizard, new Intent().setData(Uri.fromFile(photo(new File(context().getCacheDir(), "picked.jpg")))));
        // peek leaves the crop intent queued, so the answer below can still consume it.
        Intent crop = shadowOf(wizard).peekNextStartedActivity();
        photo(new File(((Uri) crop.getParcelableExtra("output")).getPath()));
        answer(wizard, new Intent());
        type(basics, R.id.edtxt_event_name, "Picnic");
        describe(basics, "Bring food");
        click(basics, R.id.btn_create_event);

        // The toast and the finishing wizard show creation was handed to a service, which
        // Robolectric has not run yet.
        assertEquals("Creating new event", ShadowToast.getTextOfLatestToast());
        assertTrue(wizard.isFinishing());
        Notification created = runCreationService();
        assertEquals("Picnic", shadowOf(created).getContentTitle());
        // getSavedIntent unwraps the notification's PendingIntent, whose event_id extra names the
        // created event.
        Intent open = shadowOf(created.contentIntent).getSavedIntent();
        assertEquals(EventDetailsActivity.class.getName(), open.getComponent().getClassName());
        String event = server.act(ann, "GET", "/api/events/" + open.getStringExtra("event_id"), null);
        // The event JSON must hold the place's name, an uploaded cover under /uploads/ and a guest
        // count of 2; passing the JSON as the message prints it on failure.
        assertTrue(event, event.contains("\"name\":\"Cairo Tower\"") && event.contains("/uploads/") && event.contains("\"guests_count\":2"));

        // The events screen is cycled back to resumed, after which the upcoming list is expected
        // to show the new event.
        eventsController.pause().stop().restart().resume();
        ListView upcoming = (ListView) upcomingPage.findViewById(R.id.lst_events);
        waitUntil("the event is listed", () -> upcoming.getAdapter().getCount() > 0);
        assertEquals("Picnic | by Ann Smith", EventsListTest.row(upcoming, 0));
    }

    /** Runs the creation service that the wizard started, as the system would, until it notifies "Event Created". */
    static Notification runCreationService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!service.getComponent().getClassName().equals(EventCreationService.class.getName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Flags 0 and start id 1 run onStartCommand as the system would for a first start.
        Robolectric.buildService(EventCreationService.class, service).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait ends only on exactly one notification whose text is "Event Created"; a single
        // notification with other text keeps it waiting.
        waitUntil("the event is created", () -> shadowOf(notifications).getAllNotifications().size() == 1
                && "Event Created".equals(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText()));
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /** An e-mail guest and a phone contact whose name is not in Latin letters, as the people picker hands them back. */
    static Intent emailAndContactGuests() {
        User dina = new User();
        dina.source = User.UserSource.EMAIL;
        dina.name = "Dina";
        dina.email = "dina@example.com";
        User maria = new User();
        maria.source = User.UserSource.CONTACT;
        maria.name = "\u041c\u0430\u0440\u0438\u044f \u0418\u0432\u0430\u043d\u043e\u0432\u0430";
        maria.phone_number = "+201000000009";
        return new Intent().putExtra("selected", new Parcelable[]{dina, maria});
    }

    /** The mail that invites the e-mail guest of {@link #emailAndContactGuests()}: its text. */
    static String mailToDina(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The mail is wrapped in a chooser, so the real intent is its EXTRA_INTENT, and the
        // guest's address goes in BCC.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("dina@example.com", mail.getStringArrayExtra(Intent.EXTRA_BCC)[0]);
        return mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    }

    @Test
    public void mailsTheEmailGuestAndSendsTheContactsNameWhileTheTimeIsUpForVote() {
        int ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001");
        signIn(ann);
        CreateEventActivity wizard = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
        pickCategory(wizard, 0);
        click(step(wizard, 1), R.id.btn_event_guests);
        answer(wizard, emailAndContactGuests());
        // With both time and place marked up for vote, creation can go on without a date or a
        // place.
        click(step(wizard, 2), R.id.btn_enable_voting);
        click(step(wizard, 3), R.id.btn_enable_voting);
        View basics = step(wizard, 4);
        type(basics, R.id.edtxt_event_name, "Picnic");
        describe(basics, "Bring food");
        click(basics, R.id.btn_create_event);

        assertTrue(mailToDina(wizard).startsWith("I've invited you to Picnic, to share"));
        String event = shadowOf(runCreationService().contentIntent).getSavedIntent().getStringExtra("event_id");
        String guests = server.act(ann, "GET", "/api/events/" + event + "/guests", null);
        // The server's guest list must hold the contact's name exactly as given, so its non-Latin
        // characters have to survive the request.
        assertTrue(guests, guests.contains("\u041c\u0430\u0440\u0438\u044f \u0418\u0432\u0430\u043d\u043e\u0432\u0430"));
    }

    @Test
    public void keepsDateVotingAndTheOpenPickersWhenTheScreenRotates() {
        signIn(server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001"));
        ActivityController<CreateEventActivity> controller = Robolectric.buildActivity(CreateEventActivity.class).setup();
        click(step(controller.get(), 2), R.id.btn_enable_voting);
        // recreate destroys and rebuilds the activity as a rotation would; the voting toggle's
        // selected state must come back from saved state.
        CreateEventActivity wizard = controller.recreate().get();
        assertTrue(step(wizard, 2).findViewById(R.id.btn_enable_voting).isSelected());
        View basics = step(wizard, 4);
        type(basics, R.id.edtxt_event_name, "Picnic");
        describe(basics, "Bring food");
        pickCategory(wizard, 0);
        click(basics, R.id.btn_create_event);
        // The place message comes after the name, description and category checks, so reaching it
        // shows those values survived recreation.
        crouton(wizard, "Please pick place or mark place as up for votes.");

        click(step(wizard, 2), R.id.btn_enable_voting);
        click(step(wizard, 2), R.id.btn_set_date);
        // Recreating while the date dialog, and later the time dialog, is open: each must come
        // back as the latest dialog and still feed the date button.
        controller.recreate();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, 1, 22);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(19, 30);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sat Feb 22, 2031 07:30 PM", ((TextView) step(controller.get(), 2).findViewById(R.id.btn_set_date)).getText().toString());
    }

    @Test
    public void dismissingTheRepeatOrReminderOptionsLeavesThemOff() {
        signIn(server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001"));
        CreateEventActivity wizard = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
        // Toggles on two different steps, each opening an options dialog; cancelling that dialog
        // must leave the toggle unselected.
        for (View toggle : new View[]{step(wizard, 4).findViewById(R.id.btn_enable_repeats), step(wizard, 2).findViewById(R.id.btn_enable_reminders)}) {
            toggle.performClick();
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(toggle.isSelected());
        }
    }

    /** Waits for the wizard's Crouton with the text, then lets it go. */
    static void crouton(CreateEventActivity wizard, String text) {
        waitUntil("\"" + text + "\" shows", () -> hasText(wizard, text));
        // Advancing the main looper's clock by 10 s lets this Crouton's display time run out, so
        // the next one can show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void eachMissingStepStopsTheCreationWithItsMessage() {
        int ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001");
        signIn(ann);
        CreateEventActivity wizard = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
        ViewPager steps = (ViewPager) wizard.findViewById(R.id.pgr);
        View basics = step(wizard, 4);

        click(basics, R.id.btn_create_event);
        crouton(wizard, "Event Name can't be empty");
        // With nothing filled in, the name is checked first and the pager stays on the last step,
        // index 3.
        assertEquals(3, steps.getCurrentItem());
        type(basics, R.id.edtxt_event_name, "Picnic");
        click(basics, R.id.btn_create_event);
        crouton(wizard, "Event Description can't be empty");
        // After confirming an empty description the next message is about the category, so the
        // description check passes here.
        describe(basics, "");
        click(basics, R.id.btn_create_event);
        crouton(wizard, "Please pick category");
        // Each message moves the pager to the step it concerns: 0 for category and guests, 1 for
        // time, 2 for place.
        assertEquals(0, steps.getCurrentItem());
        pickCategory(wizard, 0);
        click(basics, R.id.btn_create_event);
        crouton(wizard, "Please pick time or mark time as up for votes.");
        assertEquals(1, steps.getCurrentItem());
        click(step(wizard, 2), R.id.btn_enable_voting);
        click(basics, R.id.btn_create_event);
        crouton(wizard, "Please pick place or mark place as up for votes.");
        assertEquals(2, steps.getCurrentItem());
        click(step(wizard, 3), R.id.btn_enable_voting);
        click(basics, R.id.btn_create_event);
        crouton(wizard, "You have to pick one guest at least.");
        assertEquals(0, steps.getCurrentItem());
        assertFalse(wizard.isFinishing());
    }

    @Test
    public void theDrawersPlusOpensTheWizardOnlyOnline() {
        int ann = server.addUser("ann@example.com", "secret123", "Ann Smith", true, "+201000000001");
        signIn(ann);
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        ListView drawer = (ListView) events.findViewById(R.id.lst_side_menu);
        // The drawer's first row is built from its adapter rather than found on screen, and its
        // create button is clicked in that row.
        View eventsRow = drawer.getAdapter().getView(0, null, drawer);

        click(eventsRow, R.id.btn_create_event);
        assertEquals(CreateEventActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline; the second click then only shows a
        // toast, leaving no started activity queued.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(eventsRow, R.id.btn_create_event);
        assertEquals("You have to be online to create an event", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(events).getNextStartedActivity());
    }
}
