/*
 * Shows one event and lets the user RSVP, vote on place and date, open guests and comments, and
 * run host or guest actions from a popup menu. onCreate binds the views, shows any event passed in
 * the intent and then fetches the full event on a background thread; every fetch result goes
 * through loadEvent, which stores mEvent, fills the views and rebuilds the menu. Most click
 * handlers and callbacks read mEvent, so they rely on loadEvent having run. RSVP is a three-page
 * pager that always snaps back to its middle page, and the app's calendar setting decides whether
 * an attended event is offered for, or removed from, the device calendar.
 */
package com.dalderel.letsapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.api.ObservableHelper;
import com.dalderel.letsapp.api.RequestBodies;
import com.dalderel.letsapp.api.RestApi;
import com.dalderel.letsapp.api.SilentRequestBody;
import com.dalderel.letsapp.data.Event;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.Place;
import com.dalderel.letsapp.data.TimeSuggestion;
import com.dalderel.letsapp.data.gson.RsvpRequestBody;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.fragments.EventGuestsFragment;
import com.dalderel.letsapp.fragments.EventsCalendarFragment;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.notifications.GcmBroadcastReceiver;
import com.dalderel.letsapp.util.AddToCalendarSettingsHelper;
import com.dalderel.letsapp.util.ImageUtilities;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.lib.view.ExtendedViewPager;
import com.squareup.picasso.RequestCreator;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EventDetailsActivity extends BaseAuthenticatedActivity implements
    PopupMenu.OnMenuItemClickListener,
    ViewPager.OnPageChangeListener, View.OnTouchListener,
    SwipeRefreshLayout.OnRefreshListener, ResponseListener {
    /**
     * formats
     */
    public static final String DATE_FORMAT_FOR_UI_NICE_DATE_FIRST = "EEEE d'st of' LLLL";
    /**
     * Each ordinal pattern quotes its suffix as literal text after the day number;
     * displayEventPlaceAndDate chooses one from the day of month.
     */
    public static final String DATE_FORMAT_FOR_UI_NICE_DATE_SECOND = "EEEE d'nd of' LLLL";
    public static final String DATE_FORMAT_FOR_UI_NICE_DATE_THIRD = "EEEE d'rd of' LLLL";
    public static final String DATE_FORMAT_FOR_UI_NICE_DATE_TH = "EEEE d'th of' LLLL";
    public static final String DATE_FORMAT_FOR_UI_NICE_TIME = "h:mm a";
    /**
     * Request codes serve two roles: REQ_CANCEL_EVENT and REQ_ACT_RSVP are passed to
     * startActivityForResult, and REQ_CANCEL_EVENT and REQ_ADD_GUESTS are the ids that onSuccess
     * and onFailure switch on.
     */
    private static final int REQ_CANCEL_EVENT = 2, REQ_ACT_RSVP = 146, REQ_ADD_GUESTS = 162;
    @InjectView(R.id.img_event_photo)
    ImageView mEventImage;
    @InjectView(R.id.txt_event_name)
    TextView mEventNameTextView;
    @InjectView(R.id.imgView_foreground)
    View foreground;
    @InjectView(R.id.txt_event_tag_line)
    TextView mEventTagLineTextView;
    @InjectView(R.id.txt_guests_count)
    TextView mGuestsCountTextView;
    @InjectView(R.id.txt_event_place_title)
    TextView mEventPlaceTitleTextView;
    @InjectView(R.id.txt_event_place_subtitle)
    TextView mEventPlaceSubtitleTextView;
    @InjectView(R.id.txt_event_date_title)
    TextView mEventDateTitleTextView;
    @InjectView(R.id.txt_event_date_subtitle)
    TextView mEventDateSubtitleTextView;
    @InjectView(R.id.img_event_category)
    ImageView mEventCategoryImageView;
    @InjectView(R.id.pgr_rsvp)
    ExtendedViewPager mRsvpViewPager;
    @InjectView(R.id.txt_rsvp)
    TextView mRsvpTextView;
    @InjectView(R.id.txt_swiping_rsvp)
    TextView mSwipingRsvpTextView;
    @InjectView(R.id.view_dummy_1)
    View mPage1View;
    @InjectView(R.id.view_dummy_2)
    View mPage3View;
    @InjectView(R.id.swipe_refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;
    private PopupMenu mEventActionsMenu;
    /**
     * Null until the first loadEvent; replaced, not updated in place, on every fetch.
     */
    Event mEvent;
    private View mLoadingView;
    /**
     * Scroll tracking state for onPageScrolled; lastPage starts at 1 to match the pager's initial
     * middle page.
     */
    float lastPosition = 0f, lastPage = 1f;
    /**
     * Kept so addEventToCalendarDialog can tell whether its dialog is already on screen.
     */
    AlertDialog addToCalendarDialog;
    private static final int REQ_ACT_SAVE_TO_CALENDAR = 148;


    @Override
    public boolean isSlidingProfileEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        // Android does not pass the launching intent to onNewIntent, so it is called here by hand
        // to apply the same notification bookkeeping on first launch.
        onNewIntent(getIntent());
        setContentView(R.layout.activity_event);
        ButterKnife.inject(this);

        mLoadingView = findViewById(R.id.lyt_loading);
        // Page 0 means attend, page 1 is the neutral resting page and page 2 means decline;
        // starting on 1 lets the user swipe either way.
        mRsvpViewPager.setAdapter(new RsvpViewPagerAdapter());
        // A limit of two around the middle page keeps all three pages alive.
        mRsvpViewPager.setOffscreenPageLimit(2);
        mRsvpViewPager.setCurrentItem(1);
        mRsvpViewPager.setOnPageChangeListener(this);
        mRsvpViewPager.setOnTouchListener(this);
        mSwipingRsvpTextView.setText("> Swipe right to attend");
        mSwipeRefreshLayout.setColorScheme(
            R.color.palette_events,
            R.color.palette_create_event,
            R.color.palette_friends,
            R.color.palette_notifications);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // A saved event is shown without a fetch; otherwise the loading view stays up until
        // EventSubscriber finishes.
        if (savedBundle != null && savedBundle.containsKey("event")) {
            loadEvent((Event) savedBundle.getParcelable("event"));
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
      /* Get full information if still not available */
            if (getIntent().hasExtra("event")) {
                // Shows the passed-in event at once, then fetchEvent replaces it with the full
                // server copy.
                loadEvent((Event) getIntent().getParcelableExtra("event"));
            }
            fetchEvent(getIntent().getStringExtra("event_id"));
        }

    }

    //show dialog to add event to calendar

    public void addEventToCalendarDialog() {
        // loadEvent can run on every fetch, so this guard stops a second dialog stacking on one
        // that is still showing.
        if (addToCalendarDialog == null || !addToCalendarDialog.isShowing()) {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setMessage("Do you want to add the Event to Calendar?");

            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {


                    // Uses starts_at as the appointment time; loadEvent only calls this dialog
                    // when starts_at is non-null. The menu is rebuilt after both answers so its
                    // add and remove calendar items match the stored state.
                    AddToCalendarSettingsHelper.pushAppointmentsToCalender(
                        EventDetailsActivity.this, mEvent, mEvent.title, "", "", 0, mEvent.starts_at.getTimeInMillis(), false, false);
                    dialog.dismiss();
                    setupOptionsMenu();
                }
            });

            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    setupOptionsMenu();
                }
            });

            addToCalendarDialog = alert.show();
        }



    }

    /**
     * Runs on a new thread, loads the event and its guest list, and emits one Event to
     * EventSubscriber on the main thread. attendingGuestsCount is reset, then one is added per
     * guest whose rsvp is exactly TRUE; false or null replies are not counted. Example: guests
     * with rsvp TRUE, FALSE, null and TRUE give a count of 2.
     */
    private void fetchEvent(final String eventId) {

        final RestApi api = Api.with(this).postLogin();
        // Binding to the activity ties delivery of the result to this activity's lifecycle.
        AndroidObservable.bindActivity(this, Observable.create(new Observable.OnSubscribe<Event>() {

            @Override

            public void call(Subscriber<? super Event> subscriber) {
                Event event = api.getEvent(eventId);
                event.attendingGuestsCount = 0;
                List<User> guests = api.getEventGuestsSync(eventId);
                for (User guest : guests) {
                    if (Boolean.TRUE.equals(guest.rsvp)) {
                        event.attendingGuestsCount++;
                    }
                }
                subscriber.onNext(event);
                subscriber.onCompleted();
            }
        }))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.newThread())
            .subscribe(new EventSubscriber());

    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Logr.d("onNewIntent", String.valueOf(intent.hasExtra("is_push_notification")));

        if (intent.hasExtra("is_push_notification")) {


            // One notification has been opened, so the shared displayed count is lowered, clamped
            // so it never goes below zero.
            GcmBroadcastReceiver.numberOfNotificationsDisplayed--;
            if (GcmBroadcastReceiver.numberOfNotificationsDisplayed < 0)
                GcmBroadcastReceiver.numberOfNotificationsDisplayed = 0;
            Logr.v("NotificationReceiver", "NotificationReceiver " + GcmBroadcastReceiver.numberOfNotificationsDisplayed);

        }


        super.onNewIntent(intent);
    }

    @OnClick(R.id.lyt_event_place)
    void onEventPlaceClick() {
        // Passes when is_guest is TRUE or null; only an explicit FALSE blocks. Without a chosen
        // location the user goes to location voting, with the host flag so that screen can adjust;
        // otherwise to the location screen with the whole event.
        if (!Boolean.FALSE.equals(mEvent.context.is_guest)) {
            if (mEvent.location == null) {
                Intent locationVotingActivity = new Intent(this, LocationVotingActivity.class);
                locationVotingActivity.putExtra("event_id", mEvent.id);
                locationVotingActivity.putExtra("is_host", mEvent.context.is_host);
                startActivity(locationVotingActivity);

            } else {
                Intent intent = new Intent(this, EventLocationActivity.class);
                intent.putExtra("event", mEvent);
                Logr.v("EVENT IN DETAILS", String.valueOf(mEvent == null));
                startActivity(intent);
            }
        }
    }

    @OnClick(R.id.lyt_event_comments)
    void openEventComments() {

        // Stricter than place and date: comments open only when is_guest is exactly TRUE.
        if (Boolean.TRUE.equals(mEvent.context.is_guest)) {
            Intent eventConversationActivity = new Intent(this, EventConversationActivity.class);
            eventConversationActivity.putExtra("event_id", mEvent.id);
            startActivity(eventConversationActivity);
        }

    }

    @OnClick(R.id.lyt_event_date)
    void onEventDateClick() {
        // Same guest rule as place: no start time leads to date voting, a known start time adds
        // the calendar fragment on the back stack so Back removes it.
        if (!Boolean.FALSE.equals(mEvent.context.is_guest)) {
            if (mEvent.starts_at == null) {
                Intent dateVotingActivity = new Intent(this, DateVotingActivity.class);
                dateVotingActivity.putExtra("event_id", mEvent.id);
                dateVotingActivity.putExtra("is_host", mEvent.context.is_host);
                startActivity(dateVotingActivity);
            } else {
                getSupportFragmentManager().beginTransaction().add(
                    new EventsCalendarFragment(),
                    "calendar"

                ).addToBackStack("calendar")

                    .commit();

            }
        }
    }

    @OnClick(R.id.txt_guests_count)
    void showGuests() {
        EventGuestsFragment eventGuestsFragment = EventGuestsFragment.newInstance(mEvent);
        // Replaces the whole content root, so the guest list covers this screen until Back pops
        // the transaction.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, eventGuestsFragment, "guests")
            .addToBackStack("Guests")
            .commit();

    }

    @OnClick(R.id.btn_menu)
    void toggleOverflowMenu() {
        // mEventActionsMenu is only created in setupOptionsMenu, so this needs a loaded event.
        mEventActionsMenu.show();
    }

    @OnClick(R.id.btn_info)
    void infoClick() {
        // Each press flips the four overlay views between VISIBLE and GONE; INVISIBLE counts as
        // not visible and turns to VISIBLE.
        toggleVisibility(mGuestsCountTextView);
        toggleVisibility(mEventCategoryImageView);
        toggleVisibility(mEventTagLineTextView);
        toggleVisibility(foreground);


    }

    void toggleVisibility(View v) {

        if(v.getVisibility() == View.VISIBLE){

            v.setVisibility(View.GONE);

        }else{

            v.setVisibility(View.VISIBLE);

        }

    }


    public void reportEvent() {
        // A previous report blocks a new one; otherwise a dialog collects a free-text reason.
        if (Boolean.TRUE.equals(mEvent.context.HasReported)) {
            Crouton.showText(this,

                "You have already reported this event",

                Style.ALERT);
        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle("Report Event");
            alert.setMessage("Please Explain Why");

            // Set an EditText view to get user input
            final EditText input = new EditText(EventDetailsActivity.this);
            alert.setView(input);

            alert.setPositiveButton("Report", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    String reason = input.getText().toString();

                    // The id is parsed with Long.valueOf, which throws NumberFormatException for a
                    // non-numeric id.
                    ObservableHelper.subscribe(EventDetailsActivity.this, Api.with(EventDetailsActivity.this).postLogin().reportEvent(Long.valueOf(mEvent.id), new RequestBodies.ReportEventRequestBody(reason)), new ReportEventRequestSubscriber());
                }
            });

            alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

            alert.show();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The confirmation for both delete and cancel comes back with REQ_CANCEL_EVENT; passing
        // this as listener routes the outcome to onSuccess or onFailure under that id.
        if (requestCode == REQ_CANCEL_EVENT && resultCode == RESULT_OK) {
            ApiRouter.deleteCancelEvent(REQ_CANCEL_EVENT, mEvent.id, this, this);
        } else if (resultCode == RESULT_OK && data.getBooleanExtra("positive", false)) {
            showProgressDialog("Sending Response", "...");
            final String objectId = data.getStringExtra("id");
            mLoadingView.setVisibility(View.VISIBLE);
            ObservableHelper.subscribe(this, Api.with(this).postLogin().rsvpEvent(
                Long.valueOf(objectId),
                new RsvpRequestBody(!mEvent.context.rsvp)),
                new EventRsvpSubscriber(mEvent.context.rsvp ? false : true));
        }


        Logr.v("EventDetailsActivity", "onActivityResult");

        // Checked independently of the branches above, after the calendar insert started by
        // addToCalendar returns.
        if (requestCode == REQ_ACT_SAVE_TO_CALENDAR) {
            Logr.v("EventDetailsActivity", "REQ_ACT_SAVE_TO_CALENDAR");
            if (resultCode == RESULT_OK) {
                Logr.v("EventDetailsActivity", "RESULT_OK");
                Toast.makeText(EventDetailsActivity.this, "Event has been saved to calendar successfully!", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Delete has no break and falls into the cancel branch; the two differ only in the
            // dialog text and share REQ_CANCEL_EVENT.
            case R.id.action_delete:


            case R.id.action_cancel:
                Intent acceptRequestIntent = new Intent(getApplicationContext(), ConfirmationDialogActivity.class);
                if (menuItem.getItemId() == R.id.action_cancel) {
                    acceptRequestIntent.putExtra("text", "Are you sure you want to cancel this event?");
                } else {
                    acceptRequestIntent.putExtra("text", "Are you sure you want to delete this event?");
                }
                acceptRequestIntent.putExtra("negative", "Yes");
                acceptRequestIntent.putExtra("neutral", "No");
                acceptRequestIntent.putExtra("photo_uri", mEvent.cover.url);
                startActivityForResult(acceptRequestIntent, REQ_CANCEL_EVENT);
                break;

            case R.id.action_report:

                reportEvent();
                break;

            case R.id.action_edit:
                Intent intent = new Intent(this, EditEventActivity.class);
                intent.putExtra("event", mEvent);
                startActivity(intent);
                break;

            case R.id.action_leave_event:
                ObservableHelper.subscribe(this, Api.with(this).postLogin().leaveEvent(mEvent.id), new EventLeaveSubscriber());
                break;


            case R.id.action_silent_event:
                // Silent and unsilent send the same request with opposite flags;
                // EventSilentSubscriber stores that flag on success.
                ObservableHelper.subscribe(this, Api.with(this).postLogin().silentEvent(mEvent.id, new SilentRequestBody(true)), new EventSilentSubscriber(true));
                break;

            case R.id.action_unsilent_event:
                ObservableHelper.subscribe(this, Api.with(this).postLogin().silentEvent(mEvent.id, new SilentRequestBody(false)), new EventSilentSubscriber(false));
                break;

            case R.id.action_add_to_calendar_event:
                // Adds only when a start time exists and no calendar entry id is stored, then
                // rebuilds the menu so the add item is swapped for remove.
                if(mEvent.starts_at != null && AddToCalendarSettingsHelper.getEventId(this, mEvent).isEmpty()){
                    AddToCalendarSettingsHelper.pushAppointmentsToCalender(
                        this, mEvent, mEvent.title, "", "", 0, mEvent.starts_at.getTimeInMillis(), false, false);
                    setupOptionsMenu();
                }

                break;
            case R.id.action_remove_from_calendar_event:
                if(!AddToCalendarSettingsHelper.getEventId(this, mEvent).isEmpty()){
                    AddToCalendarSettingsHelper.deleteEventFromCalendar(this, AddToCalendarSettingsHelper.getEventId(this, mEvent), mEvent);
                    setupOptionsMenu();
                }
                break;

        }
        // Every item is reported as handled, including ids with no case.
        return true;
    }

    /**
     * Records the new silent flag locally on success and rebuilds the menu so the silent and
     * unsilent items swap.
     */
    class EventSilentSubscriber extends Subscriber<Response> {
        boolean isSilent;

        public EventSilentSubscriber(boolean isSilent) {
            this.isSilent = isSilent;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            dismissProgressDialog();
            Toast.makeText(EventDetailsActivity.this, "Error submitting your response", Toast.LENGTH_SHORT).show();
            setRsvpTextView();
        }

        @Override
        public void onNext(Response response) {
            mEvent.context.is_silent = isSilent;
            setupOptionsMenu();
        }
    }

    /**
     * Rebuilds the popup from scratch on each call: the old one is dismissed, the full menu
     * inflated, and items removed by state. Exactly one of each pair stays: add or remove
     * calendar, silent or unsilent. A host loses leave plus either cancel (once started) or delete
     * (not started); any other user loses delete, cancel and edit.
     */
    public void setupOptionsMenu() {

        if (mEventActionsMenu != null) {
            mEventActionsMenu.dismiss();
        }
        mEventActionsMenu = new PopupMenu(this, findViewById(R.id.btn_menu));
        mEventActionsMenu.setOnMenuItemClickListener(this);
        mEventActionsMenu.inflate(R.menu.event);
        setRightViewImage(getResources().getDrawable(R.drawable.ic_action_overflow));

        if (AddToCalendarSettingsHelper.getEventId(this, mEvent).isEmpty()) {
            mEventActionsMenu.getMenu().removeItem(R.id.action_remove_from_calendar_event);
        } else {
            mEventActionsMenu.getMenu().removeItem(R.id.action_add_to_calendar_event);
        }

        // A null is_silent counts as not silent, so unsilent is removed.
        if (mEvent.context.is_silent != null && mEvent.context.is_silent) {

            mEventActionsMenu.getMenu().removeItem(R.id.action_silent_event);
        } else {
            mEventActionsMenu.getMenu().removeItem(R.id.action_unsilent_event);
        }


        if (mEvent.context.is_host) {
            mEventActionsMenu.getMenu().removeItem(R.id.action_leave_event);

            if (mEvent.starts_at != null && mEvent.context.has_started) {
                mEventActionsMenu.getMenu().removeItem(R.id.action_cancel);
            } else {
                mEventActionsMenu.getMenu().removeItem(R.id.action_delete);
            }
        } else {
            mEventActionsMenu.getMenu().removeItem(R.id.action_delete);
            mEventActionsMenu.getMenu().removeItem(R.id.action_cancel);
            mEventActionsMenu.getMenu().removeItem(R.id.action_edit);
        }
    }

    public void onStart(int id, String url, LoadingTaskUiParams uiParams) {
    }

    public void onFinish(int id, String url, String response, int statusCode, LoadingTaskUiParams uiParams, boolean expired) {
    }

    /**
     * Results of ApiRouter requests made with this as listener; a successful cancel closes the
     * screen, added guests are announced by broadcast with the event id.
     */
    public void onSuccess(int id, String url, String response, LoadingTaskUiParams uiParams, boolean expired) {
        if (id == REQ_CANCEL_EVENT) {
            Toast.makeText(this, "Event has been cancelled", Toast.LENGTH_SHORT).show();
            finish();
        } else if (id == REQ_ADD_GUESTS) {
            Intent guestsChangedIntent = new Intent("letsapp.event.guests.CHANGED");
            guestsChangedIntent.putExtra("id", mEvent.id);
            sendBroadcast(guestsChangedIntent);
        }
    }

    public void onFailure(int id, String url, String response, int statusCode, LoadingTaskUiParams uiParams, boolean expired) {
        // Clears the pending loading task before reporting which request failed; ids not listed
        // only clear it.
        removeLoadingTask();
        switch (id) {
            case REQ_CANCEL_EVENT:
                Toast.makeText(this, "An error occured while cancelling the event, it may or may not have been cancelled.", Toast.LENGTH_SHORT).show();
                break;
            case REQ_ADD_GUESTS:
                Toast.makeText(this, "Couldn't add guests at this time, please try again", Toast.LENGTH_SHORT).show();
                break;
        }

    }

    /**
     * Updates the hint from the drag direction within one page position. A new position only
     * resets the baseline. Changes under 0.02 are ignored to avoid flicker. Example on position 1:
     * offset 0.30 then 0.35 is rising, the user is heading to page 2, so the decline hint shows;
     * falling offset shows the attend hint.
     */
    @Override
    public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        if (lastPage != position) {
            lastPage = position;
            lastPosition = offset;
        } else {
            if (Math.abs(lastPosition - offset) < 0.02) {
                return;
            }
            if (lastPosition < offset) {
                mSwipingRsvpTextView.setText("Swipe left to decline <");
            } else {
                mSwipingRsvpTextView.setText("> Swipe right to attend");
            }
            lastPosition = offset;
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Page 0 maps to rsvp TRUE and page 2 to FALSE; nothing is sent for the middle page or
        // when the choice equals the current rsvp. A first reply is sent at once, while changing
        // an existing reply goes through the confirmation screen.
        if (position != 1 && !Boolean.valueOf(position == 0).equals(mEvent.context.rsvp)) {
            if (mEvent.context.rsvp == null) {
                showProgressDialog("Sending Response", "...");
                mLoadingView.setVisibility(View.VISIBLE);
                ObservableHelper.subscribe(this, Api.with(this).postLogin().rsvpEvent(
                    Long.valueOf(mEvent.id),
                    new RsvpRequestBody(position == 0)),
                    new EventRsvpSubscriber(position == 0 ? true : false));
            } else {
                Intent rsvpIntent = new Intent(getApplicationContext(), ConfirmationDialogActivity.class);
                if (position == 0) {
                    rsvpIntent.putExtra("text", "Are you sure you want to change your rsvp to 'in'?");
                } else {
                    rsvpIntent.putExtra("text", "Are you sure you want to change your rsvp to 'out'?");
                }
                rsvpIntent.putExtra("id", mEvent.id);
                rsvpIntent.putExtra("positive", "Yes");
                rsvpIntent.putExtra("negative", "No");
                rsvpIntent.putExtra("photo_uri", mEvent.cover.mobile.url);
                startActivityForResult(rsvpIntent, REQ_ACT_RSVP);
            }
        }
        // The listener is detached while snapping back to the middle page, so that setCurrentItem
        // does not re-enter onPageSelected.
        mRsvpViewPager.setOnPageChangeListener(null);
        mRsvpViewPager.setCurrentItem(1);
        mSwipingRsvpTextView.setVisibility(View.INVISIBLE);
        mRsvpViewPager.setOnPageChangeListener(this);
        setRsvpTextView();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // does nothing
    }

    /**
     * Shows the swipe hint while a finger is down and restores the RSVP summary on release or
     * cancel; returning false lets the pager still handle the swipe.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            mSwipingRsvpTextView.setVisibility(View.VISIBLE);
            mRsvpTextView.setVisibility(View.INVISIBLE);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
            motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            mSwipingRsvpTextView.setVisibility(View.INVISIBLE);
            setRsvpTextView();
        }
        return false;
    }

    public interface OnEventUpdated {
        public void onEventUpdated(Event event);
    }

    /**
     * Carries the sent reply so onNext can sync the calendar. With the setting on, attending with
     * a known start adds an entry if none is stored, and otherwise removes any stored entry. It
     * then refetches the event so counts and rsvp reflect the server.
     */
    class EventRsvpSubscriber extends Subscriber<Void> {
        boolean isAttending;

        public EventRsvpSubscriber(boolean rsvp) {
            isAttending = rsvp;
        }

        @Override
        public void onCompleted() {
            mLoadingView.setVisibility(View.GONE);
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            dismissProgressDialog();
            mLoadingView.setVisibility(View.GONE);
            Toast.makeText(EventDetailsActivity.this, "Error submitting your response", Toast.LENGTH_SHORT).show();
            setRsvpTextView();
        }

        @Override
        public void onNext(Void aVoid) {
            dismissProgressDialog();

            if (AddToCalendarSettingsHelper.isOn(EventDetailsActivity.this)) {
                if (isAttending == true && mEvent.starts_at != null) {
                    Logr.v("EventDetailsActivity", "ADD TO CALENDAR");
                   Logr.v("EventDetailsActivity", String.valueOf(mEvent.starts_at == null));
                    if (AddToCalendarSettingsHelper.getEventId(EventDetailsActivity.this, mEvent).isEmpty()) {
                        AddToCalendarSettingsHelper.pushAppointmentsToCalender(
                            EventDetailsActivity.this, mEvent, mEvent.title, "", "", 0, mEvent.starts_at.getTimeInMillis(), false, false);
                        setupOptionsMenu();
                    }

                } else if (!AddToCalendarSettingsHelper.getEventId(EventDetailsActivity.this, mEvent).isEmpty()) {
                    AddToCalendarSettingsHelper.deleteEventFromCalendar(EventDetailsActivity.this, AddToCalendarSettingsHelper.getEventId(EventDetailsActivity.this, mEvent), mEvent);
                    setupOptionsMenu();
                }
            }

            fetchEvent(getIntent().getStringExtra("event_id"));
        }
    }


    /**
     * Every fetch ends here: onNext reloads the views and stops a pull-to-refresh spinner, while
     * an error closes the screen after a message.
     */
    class EventSubscriber extends Subscriber<Event> {
        @Override
        public void onCompleted() {
            mLoadingView.setVisibility(View.GONE);
        }

        @Override
        public void onError(Throwable e) {
            mLoadingView.setVisibility(View.GONE);
            e.printStackTrace();
            Toast.makeText(EventDetailsActivity.this, "Couldn't load the event at this time, the event may have been cancelled or another error have occured", Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onNext(Event event) {
            loadEvent(event);
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Leaving the event closes the screen on success and on error alike.
     */
    class EventLeaveSubscriber extends Subscriber<Response> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            mLoadingView.setVisibility(View.GONE);
            e.printStackTrace();
            Toast.makeText(EventDetailsActivity.this, "Couldn't load the event at this time, the event may have been cancelled or another error have occured", Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        public void onNext(Response response) {
            finish();
        }
    }

    void setRsvpTextView() {
        mRsvpTextView.setVisibility(View.VISIBLE);
        if (Boolean.TRUE.equals(mEvent.context.rsvp)) {
            // The count includes the user, so one is subtracted and clamped at zero. Example: 5
            // attending gives "You and 4 others are going", 0 gives "You and 0 others".
            mRsvpTextView.setText(String.format("You and %s others are going", Integer.valueOf(Math.max(mEvent.attendingGuestsCount - 1, 0))));
        } else if (Boolean.FALSE.equals(mEvent.context.rsvp)) {
            mRsvpTextView.setText("You will be missed");
        } else {
            mRsvpTextView.setText("Swipe here to RSVP");
        }
    }

    @Override
    public void onRefresh() {
        // Ignored before the first load; unlike refresh it fetches by the loaded event's id
        // instead of the intent's event_id.
        if (mEvent != null) {
            mSwipeRefreshLayout.setRefreshing(true);
            fetchEvent(mEvent.id);
        }
    }

    public void refresh() {
        fetchEvent(getIntent().getStringExtra("event_id"));
    }


    /**
     * Serves three views already bound from the layout instead of creating pages, so
     * isViewFromObject is plain identity; the middle page is the swipe hint view itself.
     */
    class RsvpViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page;
            switch (position) {
                case 0:
                    page = mPage1View;
                    break;
                case 1:
                    page = mSwipingRsvpTextView;
                    break;
                case 2:
                    page = mPage3View;
                    break;
                default:
                    throw new IndexOutOfBoundsException();
            }
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Opens the system calendar insert screen with a fixed two-hour length. Example: a start at
     * 19:00 gives an end at 21:00. Needs a non-null starts_at.
     */
    void addToCalendar() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.item/event");

        intent.putExtra(CalendarContract.Events.TITLE, mEvent.title);

        Calendar startDay = mEvent.starts_at;
        Calendar endDay = Calendar.getInstance();


        endDay.setTime(startDay.getTime());
        endDay.add(Calendar.HOUR_OF_DAY, 2);

        //set from and to event time
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDay.getTimeInMillis());
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDay.getTimeInMillis());

        Logr.v("EventDetailsActivity", "REQ_ACT_SAVE_TO_CALENDAR");

        startActivityForResult(intent, REQ_ACT_SAVE_TO_CALENDAR);


    }


    /**
     * Central refresh of the screen from one event; also reached from onCreate and every
     * successful fetch.
     */
    void loadEvent(Event event) {
        mEvent = event;
        mEventNameTextView.setText(mEvent.title);
        // The guest label is taken from guests_count, while the RSVP line uses
        // attendingGuestsCount computed in fetchEvent.
        mGuestsCountTextView.setText(mEvent.guests_count.toString() + "\nGuests");
        mEventTagLineTextView.setText(mEvent.tag_line);
        loadEventImage(mEventImage, mEvent.cover.url);
        // A non-guest gets no comments, pager or RSVP line; null or TRUE is treated as a guest.
        if (Boolean.FALSE.equals(mEvent.context.is_guest)) {
            findViewById(R.id.lyt_event_comments).setVisibility(View.GONE);
            mRsvpViewPager.setVisibility(View.GONE);
            mRsvpTextView.setVisibility(View.GONE);
        } else {
            setRsvpTextView();
            findViewById(R.id.lyt_event_comments).setVisibility(View.VISIBLE);
        }
        if (event.category != null && event.category.icon != null && event.category.icon.medium != null) {
            ImageUtilities.getPicasso(EventDetailsActivity.this).load(mEvent.category.icon.medium.url).into(mEventCategoryImageView);
        }

        // For an attended event with a start time, the calendar setting decides: on, the user is
        // asked to add it if not already stored; off, any stored entry is removed.
        if (mEvent.context != null && mEvent.context.rsvp != null && mEvent.context.rsvp && mEvent.starts_at != null) {
            if (AddToCalendarSettingsHelper.isOn(EventDetailsActivity.this)) {
                // offer to add the attended event to the calendar
                if (AddToCalendarSettingsHelper.getEventId(EventDetailsActivity.this, mEvent).isEmpty()) {
                    addEventToCalendarDialog();

                }
            } else {
                if (!AddToCalendarSettingsHelper.getEventId(EventDetailsActivity.this, mEvent).isEmpty()) {
                    AddToCalendarSettingsHelper.deleteEventFromCalendar(EventDetailsActivity.this, AddToCalendarSettingsHelper.getEventId(EventDetailsActivity.this, mEvent), mEvent);
                }
            }
        }

        setupOptionsMenu();
        displayEventPlaceAndDate();
    }

    private void displayEventPlaceAndDate() {
        if (mEvent.location != null) {
            mEventPlaceTitleTextView.setText(mEvent.location.name);
            mEventPlaceSubtitleTextView.setText(mEvent.location.address);
        } else {
            mEventPlaceTitleTextView.setText("Voting taking place...");
            ObservableHelper.subscribe(this, Api.with(this).postLogin().listEventLocations(mEvent.id),
                new GetSuggestedEventLocationRequestSubscriber());
        }
        if (mEvent.starts_at != null) {
            String date, time;
            // Only days 1, 21 and 31 take "st", 2 and 22 "nd", 3 and 23 "rd"; every other day,
            // including 11, 12 and 13, takes "th". Example: day 22 gives the weekday, then "22nd
            // of" and the month name. Time uses h:mm a, so 19:05 shows as 7:05 PM.
            int dom = mEvent.starts_at.get(Calendar.DAY_OF_MONTH);
            if (dom == 1 || dom == 21 || dom == 31) {
                date = new SimpleDateFormat(DATE_FORMAT_FOR_UI_NICE_DATE_FIRST, AppConfig.getDefaultLocale()).format(mEvent.starts_at.getTime());
            } else if (dom == 2 || dom == 22) {
                date = new SimpleDateFormat(DATE_FORMAT_FOR_UI_NICE_DATE_SECOND, AppConfig.getDefaultLocale()).format(mEvent.starts_at.getTime());
            } else if (dom == 3 || dom == 23) {
                date = new SimpleDateFormat(DATE_FORMAT_FOR_UI_NICE_DATE_THIRD, AppConfig.getDefaultLocale()).format(mEvent.starts_at.getTime());
            } else {
                date = new SimpleDateFormat(DATE_FORMAT_FOR_UI_NICE_DATE_TH, AppConfig.getDefaultLocale()).format(mEvent.starts_at.getTime());
            }
            time = new SimpleDateFormat(DATE_FORMAT_FOR_UI_NICE_TIME, AppConfig.getDefaultLocale()).format(mEvent.starts_at.getTime());
            mEventDateTitleTextView.setText(date);
            mEventDateSubtitleTextView.setText(time);
        } else {
            mEventDateTitleTextView.setText("Voting taking place...");
            // While no time is set, the subtitle is filled asynchronously with the number of
            // suggested timings.
            ObservableHelper.subscribe(this, Api.with(this).postLogin().listEventTimings(mEvent.id),
                new GetSuggestedEventTimingsRequestSubscriber());
        }
    }

    private void loadEventImage(final ImageView eventImage, final String imageUrl) {
        RequestCreator picassoRequest = ImageUtilities.getPicasso(this).load(imageUrl);
        // The current drawable is the placeholder, so reloading the same event keeps the old image
        // until the new one arrives.
        picassoRequest.placeholder(eventImage.getDrawable()).fit().centerCrop().into(eventImage);
    }

    public class GetSuggestedEventTimingsRequestSubscriber extends Subscriber<List<TimeSuggestion>> {
        @Override
        public void onCompleted() {

        }

        /**
         * Errors are dropped, leaving the subtitle as it was.
         */
        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(List<TimeSuggestion> timings) {
            // No suggestions prompts a vote; otherwise the count is shown, e.g. 3 gives "3
            // Suggestions so far".
            if (timings.isEmpty()) {
                mEventDateSubtitleTextView.setText("Tap to vote");
            } else {
                mEventDateSubtitleTextView.setText((timings.size() + " Suggestions so far"));
            }
        }
    }

    public class GetSuggestedEventLocationRequestSubscriber extends Subscriber<List<Place>> {
        @Override
        public void onCompleted() {

        }

        /**
         * As with timings, errors leave the place subtitle unchanged.
         */
        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(List<Place> locations) {
            if (locations.isEmpty()) {
                mEventPlaceSubtitleTextView.setText("Tap to vote");
            } else {
                mEventPlaceSubtitleTextView.setText(locations.size() + " Suggestions so far");
            }
        }
    }

    /**
     * Reports the outcome of reportEvent as an alert or info message; nothing on screen changes
     * otherwise.
     */
    public class ReportEventRequestSubscriber extends Subscriber<Response> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            Crouton.showText(EventDetailsActivity.this,
                "There was an error submitting your report. Please try again later.",
                Style.ALERT);
        }

        @Override
        public void onNext(Response response) {
            Crouton.showText(EventDetailsActivity.this,
                "The event was reported successfully, and will be reviewed shortly.",
                Style.INFO);
        }
    }


}
