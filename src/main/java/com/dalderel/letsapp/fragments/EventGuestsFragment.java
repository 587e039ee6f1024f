/*
 * Shows an event's guest list, lets the user invite more people, and lets them send location
 * requests to attending friends. reload fetches the guests on a new thread and delivers them on
 * the main thread to GuestsSubscriber, which stores them in mGuests and builds an
 * EventGuestsAdapter. The adapter sorts them into mOrderedGuests, and the location-request code
 * uses that list to find a guest's visible row. Pending location requests are kept in
 * mRunningLocationRequests by guest id, so recycled rows can redraw their switcher state. Results
 * from the people picker are split into server invites and an email intent.
 */
package com.dalderel.letsapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dalderel.letsapp.MyProfileActivity;
import com.dalderel.letsapp.PeoplePickerActivityNew;
import com.dalderel.letsapp.ProfileActivity;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.api.ObservableHelper;
import com.dalderel.letsapp.data.Event;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.data.gson.WhereYouAtRequestBody;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.util.ImageUtilities;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.view.Toolbar;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Also serves as the click listener for the retry button, which onError attaches only when no
 * guest list has loaded yet.
 */
public class EventGuestsFragment extends Fragment implements View.OnClickListener {
    /**
     * Guests sorted as attending, no reply, then declined, and rebuilt by each new adapter. The
     * row lookup in the location code relies on its indices matching ListView positions.
     */
    private List<User> mOrderedGuests = new LinkedList<>();
    /**
     * Raw list from the last successful load. It is null until then, and onError uses that to
     * decide whether to offer a retry.
     */
    private List<User> mGuests;
    private EventGuestsAdapter mGuestsAdapter;
    private View mView;
    private Event mEvent;
    private Toolbar mToolbar;
    private ListView mListGuests;
    /**
     * Pending location-request subscriptions keyed by guest id. An entry exists from the button
     * click until the request completes or fails.
     */
    private HashMap<String, Subscription> mRunningLocationRequests = new HashMap<>();

    /**
     * Passes the event through the arguments under "event", which both onCreateView and getEvent
     * read back.
     */
    public static EventGuestsFragment newInstance(Event event) {
        EventGuestsFragment fragment = new EventGuestsFragment();
        Bundle args = new Bundle();
        args.putParcelable("event", event);
        fragment.setArguments(args);
        return fragment;
    }

    public EventGuestsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance keeps its fields, including pending location requests, when the
        // activity is recreated.
        setRetainInstance(true);
        mView = inflater.inflate(R.layout.frgmt_event_guests, container, false);
        mEvent = getArguments().getParcelable("event");
        mListGuests = ((ListView) mView.findViewById(R.id.lst_event_guests));
        mToolbar = ((Toolbar) mView.findViewById(R.id.toolbar));
        mToolbar.setBackgroundColor(getResources().getColor(R.color.palette_events));
        mToolbar.setTitleTextColor(getResources().getColor(R.color.palette_events_complement));
        mToolbar.setTitle("Guests");
        mToolbar.getLeftButton().setVisibility(View.VISIBLE);
        mToolbar.getRightButton().setVisibility(View.VISIBLE);

        // The Invite label and back icon are applied only for hosts or when the event lets guests
        // invite; both toolbar buttons are made visible either way.
        if (mEvent.context.is_host || mEvent.setting_guests_invite) {
            mToolbar.getRightButton().setText("Invite");
            mToolbar.getRightButton().setTextColor(getResources().getColor(R.color.palette_events_complement));
            mToolbar.getLeftButton().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_back, 0, 0, 0);
        }
        // Injection must come after inflation, because it binds the toolbar buttons in mView to
        // finish and inviteGuests.
        ButterKnife.inject(this, mView);
        // reload needs mView and the arguments already in place, so it runs last.
        reload();

        return mView;
    }

    @OnClick(R.id.bar_btn_left)
    void finish() {
        getFragmentManager().popBackStack();
    }

    @OnClick(R.id.bar_btn_right)
    void inviteGuests() {
        // The picker opens in mode 1 with request code 0, and its selection comes back through
        // onActivityResult.
        Intent addGuestsIntent = new Intent(getActivity(), PeoplePickerActivityNew.class);
        addGuestsIntent.putExtra("extra_activity_mode", 1);
        startActivityForResult(addGuestsIntent, 0);
    }

    /**
     * Reads the argument on each call rather than mEvent, so it works before onCreateView has run.
     */
    public Event getEvent() {
        return getArguments().getParcelable("event");
    }

    public void reload() {
        // The loading overlay stays visible until GuestsSubscriber hides it on success or error.
        mView.findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
        // Results are delivered through the fragment binding; the work runs on a new thread and
        // the callbacks run on the main thread.
        AndroidObservable.bindFragment(EventGuestsFragment.this,
                Api.with(getActivity())
                        .postLogin()
                        .getEventGuests(getEvent().id))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new GuestsSubscriber());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, so any request that returns RESULT_OK is treated as a
        // picker selection.
        if (resultCode == Activity.RESULT_OK) {
            List<User> users = Arrays.asList(User.fromParcelableArray(data.getParcelableArrayExtra("selected")));
            List<User> people = new ArrayList<>();
            List<User> emailPeople = new ArrayList<>();
            // Non-email users go to the server invite call and email-sourced users go to the mail
            // intent. For example, two contacts and one email address give people size 2 and
            // emailPeople size 1.
            for (User user : users) {
                if (user.source != User.UserSource.EMAIL) {
                    people.add(user);
                } else {
                    emailPeople.add(user);
                }
            }
            if (people.size() > 0) {

                ApiRouter.patchInviteGuests(0, mEvent.id, people, new ResponseListener() {
                    @Override
                    public void onStart(int id, String url, LoadingTaskUiParams properties) {
                    }

                    @Override
                    public void onSuccess(int id, String url, String response, LoadingTaskUiParams properties, boolean isFromCache) {
                    }

                    @Override
                    public void onFailure(int id, String url, String response, int httpCode, LoadingTaskUiParams properties, boolean isFromCache) {
                    }

                    @Override
                    public void onFinish(int id, String url, String response, int httpCode, LoadingTaskUiParams properties, boolean isFromCache) {
                        // The list reloads after the invite call finishes, whether it succeeded or
                        // failed.
                        reload();
                    }
                }, getActivity());
            }

            //sending mails
            sendEmailToEmailInvitees(emailPeople);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_retry:
                reload();
                break;
        }
    }

    private void sendEmailToEmailInvitees(List<User> users) {

        // With no email invitees, no intent is started.
        if (!users.isEmpty()) {

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/html");
            i.putExtra(Intent.EXTRA_SUBJECT, "Join us at " + mEvent.title);

            // This second type replaces text/html, so the intent carries message/rfc822.
            i.setType("message/rfc822");

            ArrayList<String> email_recipients = new ArrayList<>();
            for (User u : users) {
                if (u.source == User.UserSource.EMAIL) {
                    email_recipients.add(u.email);
                    Logr.v("EMAIL SEND TO", "EMAIL" + u.email);
                }
            }
            String[] email_recipients_array = new String[email_recipients.size()];
            // The addresses go in BCC, which keeps recipients hidden from one another.
            i.putExtra(Intent.EXTRA_BCC, email_recipients.toArray(email_recipients_array));
            String date_format;


            SimpleDateFormat sdf;
            // Picks the ordinal suffix from the day of the month: days 1, 21 and 31 give st, 2 and
            // 22 give nd, 3 and 23 give rd. Days 11, 12 and 13 are excluded from those cases, so
            // they fall to th like every other day. The pattern starts with a space because the
            // body appends it directly after "on the".
            if (mEvent.starts_at.get(Calendar.DAY_OF_MONTH) % 10 == 1 && mEvent.starts_at.get(Calendar.DAY_OF_MONTH)!=11)
                sdf = new SimpleDateFormat(" d'st of' MMMM, yyyy");
            else if (mEvent.starts_at.get(Calendar.DAY_OF_MONTH) % 10 == 2 && mEvent.starts_at.get(Calendar.DAY_OF_MONTH)!=12)
                sdf = new SimpleDateFormat(" d'nd of' MMMM, yyyy");
            else if (mEvent.starts_at.get(Calendar.DAY_OF_MONTH) % 10 == 3 && mEvent.starts_at.get(Calendar.DAY_OF_MONTH)!=13)
                sdf = new SimpleDateFormat(" d'rd of' MMMM, yyyy");
            else
                sdf = new SimpleDateFormat(" d'th of' MMMM, yyyy");
            date_format = sdf.format(mEvent.starts_at.getTime());
            // The time is appended in 12-hour form with an AM/PM marker.
            String open = date_format + " " + DateFormat.format("hh:mm aa", mEvent.starts_at);
            String body;
            // The venue clause is added only when the event has a location.
            if (mEvent.location != null) {
                body = "I've invited you to " + mEvent.title + " on the" + open + " at " + mEvent.location.name + ", to share the full experience with us and get the latest updates on  " + mEvent.title + ", kindly download Let's app." +
                        "<br><a href=\"https://itunes.apple.com/us/app/letsapp/id848402724?mt=8\">  i tunes </a>" +
                        "<br><a href=\"https://play.google.com/store/apps/details?id=com.dalderel.letsapp\">  Google Play </a>";
            } else {
                body = "I've invited you to " + mEvent.title + " on the" + open + ", to share the full experience with us and get the latest updates on  " + mEvent.title + ", kindly download Let's app." +
                        "<br><a href=\"https://itunes.apple.com/us/app/letsapp/id848402724?mt=8\">  i tunes </a>" +
                        "<br><a href=\"https://play.google.com/store/apps/details?id=com.dalderel.letsapp\">  Google Play </a>";
            }

            // Html.fromHtml turns the line breaks and store links into styled text for the mail
            // client.
            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
            startActivity(Intent.createChooser(i, "Choose an Email client"));


        }
    }

    /**
     * Receives the guest list requested by reload.
     */
    public class GuestsSubscriber extends Subscriber<List<User>> {

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            // Skips all UI work if the fragment is detached or has no view.
            if (getActivity() == null || getView() == null) return;

            Toast.makeText(getActivity(), "Sorry, we couldn't read this events guests at this time.", Toast.LENGTH_SHORT).show();
            getView().findViewById(R.id.lyt_loading).setVisibility(View.GONE);
            // Retry is offered only when no list has ever loaded; otherwise the earlier list stays
            // on screen.
            if (mGuests == null) {
                getView().findViewById(R.id.lyt_retry).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.btn_retry).setOnClickListener(EventGuestsFragment.this);
            }
        }

        @Override
        public void onNext(List<User> users) {
            // mGuests must be set before the adapter is built, because the adapter's constructor
            // sorts mGuests.
            mGuests = users;
            mGuestsAdapter = new EventGuestsAdapter();
            // The data is kept even without a view, but the adapter is attached only when a view
            // exists.
            if (getView() != null) {
                getView().findViewById(R.id.lyt_retry).setVisibility(View.GONE);
                mView.findViewById(R.id.lyt_loading).setVisibility(View.GONE);
                mListGuests.setAdapter(mGuestsAdapter);
            }
        }
    }

    /**
     * Handles one guest's location request. Both terminal callbacks clear the pending entry and
     * reset that guest's row to the first switcher child.
     */
    public class LocationRequestSubscriber extends Subscriber<Void> {

        private User guest;

        public LocationRequestSubscriber(User guest) {
            this.guest = guest;
        }

        @Override
        public void onCompleted() {
            // Removing the entry first makes getView show the first switcher child when the row is
            // next bound, even if it is off screen now.
            mRunningLocationRequests.remove(guest.id);

            // Maps the list index to an on-screen child: a guest at index 7 with first visible
            // position 5 is child 2. Off-screen rows give null from getChildAt and are skipped.
            final View view = mListGuests.getChildAt(mOrderedGuests.indexOf(guest) - mListGuests.getFirstVisiblePosition());
            if (view != null) {
                ((ViewSwitcher) view.findViewById(R.id.swtchr_wuat)).setDisplayedChild(0);
            }
        }

        @Override
        public void onError(Throwable e) {
            mRunningLocationRequests.remove(guest.id);

            final View view = mListGuests.getChildAt(mOrderedGuests.indexOf(guest) - mListGuests.getFirstVisiblePosition());
            if (view != null) {
                ((ViewSwitcher) view.findViewById(R.id.swtchr_wuat)).setDisplayedChild(0);
            }
            // The error is reported after the row has been reset.
            Crouton.showText(getActivity(), "Error requesting " + guest.name + "'s location.", Style.ALERT);

        }

        @Override
        public void onNext(Void aVoid) {
            // Only reports success; the switcher reset happens in onCompleted.
            Crouton.showText(getActivity(), "Location request sent to " + guest.name + " successfully.", Style.INFO);

        }
    }

    /**
     * Sorted view over mGuests; a new instance is built for each load.
     */
    class EventGuestsAdapter extends android.widget.BaseAdapter {

        public EventGuestsAdapter() {
            super();
            prepareData();

        }

        /**
         * Groups the guests by rsvp as true, null, then false, keeping their original order within
         * each group. For example, rsvps true, null, false, true become true, true, null, false.
         */
        void prepareData() {
            List<User> mGuestsAttending = new LinkedList();
            List<User> mGuestsNotAttending = new LinkedList();
            List<User> mGuestsNoReply = new LinkedList();

            for (User person : mGuests) {
                if (person.rsvp == null) {
                    mGuestsNoReply.add(person);
                } else {
                    if (person.rsvp) {
                        mGuestsAttending.add(person);
                    } else {
                        mGuestsNotAttending.add(person);
                    }
                }
            }
            // Replaces the fragment-level list, so the location code sees the same order as the
            // rows.
            mOrderedGuests = new LinkedList<>();
            mOrderedGuests.addAll(mGuestsAttending);
            mOrderedGuests.addAll(mGuestsNoReply);
            mOrderedGuests.addAll(mGuestsNotAttending);
        }

        @Override
        public int getCount() {
            return mOrderedGuests.size();
        }

        @Override
        public User getItem(int i) {
            return mOrderedGuests.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, which matches hasStableIds returning false.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            final User user = getItem(i);
            View root = convertView;
            GuestViewHolder holder;
            // A recycled row reuses the holder stored in its tag. A new row gets a holder injected
            // so its location button calls sendLocationRequest.
            if (convertView != null) {
                holder = (GuestViewHolder) convertView.getTag();
            } else {
                root = getActivity().getLayoutInflater().inflate(R.layout.list_item_guest, parent, false);
                holder = new GuestViewHolder();
                ButterKnife.inject(holder, root);
                root.setTag(holder);
            }
            // The holder's guest is rebound on every call, since a recycled row may have shown
            // another guest.
            holder.guest = user;

            final TextView nameTextView = (TextView) root.findViewById(R.id.txt_person_name);

            // A row click opens ProfileActivity with the user id for every guest.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent userProfileActivity = new Intent(getActivity(), ProfileActivity.class);
                    userProfileActivity.putExtra("user_id", user.id);
                    startActivity(userProfileActivity);
                }
            });


            nameTextView.setText(user.name);

            ImageView img = ((ImageView) root.findViewById(R.id.img_person_photo));
            // Clearing the image first keeps a recycled row from showing the previous guest's
            // photo while the new one loads.
            img.setImageDrawable(null);
            ImageUtilities.displayImage(getActivity(), user.getAvatarPhotoUrl(), img, true, false);

            final TextView rsvpTextView = ((TextView) root.findViewById(R.id.txt_person_details));
            // A null rsvp shows the not-replied text; true and false show In or Out, each with its
            // own color.
            if (user.rsvp != null) {
                rsvpTextView.setText((user.rsvp) ? "In" : "Out");
                rsvpTextView.setTextColor((user.rsvp) ? 0xFF39BB24 : 0xFFC61121);
            } else {
                rsvpTextView.setText("Not replied yet");
                rsvpTextView.setTextColor(0xFFB37B03);
            }


            //wuat stuff
            ViewSwitcher switcher = (ViewSwitcher) root.findViewById(R.id.swtchr_wuat);


            // Boolean.TRUE.equals treats a null rsvp as not attending, so only attending friends
            // get the switcher. The second child shows while a request for that id is pending.
            if (Boolean.TRUE.equals(user.rsvp) && "friend".equals(user.context.relation)) {
                switcher.setVisibility(View.VISIBLE);
                if (mRunningLocationRequests.containsKey(user.id)) {
                    switcher.setDisplayedChild(1);
                } else {
                    switcher.setDisplayedChild(0);
                }
            } else {
                switcher.setVisibility(View.GONE);
            }

            return root;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**
     * Holder for one row; getView sets guest before the row is returned, so a click always has a
     * guest.
     */
    public class GuestViewHolder {
        User guest;

        @OnClick(R.id.btn_wuat)
        void sendLocationRequest() {
            // The subscription is stored under the guest id before the row switches, so getView
            // keeps the pending state if the row is rebound. Integer.valueOf throws
            // NumberFormatException for a non-numeric id.
            mRunningLocationRequests.put(guest.id, ObservableHelper.subscribe(getActivity(), Api.with(getActivity()).postLogin().
                    sendLocationRequest(new WhereYouAtRequestBody(Integer.valueOf(guest.id))), new LocationRequestSubscriber(guest)));

            // Same row lookup as in LocationRequestSubscriber; it switches to the second child
            // only if the row is on screen.
            final View view = mListGuests.getChildAt(mOrderedGuests.indexOf(guest) - mListGuests.getFirstVisiblePosition());
            if (view != null) {
                ((ViewSwitcher) view.findViewById(R.id.swtchr_wuat)).setDisplayedChild(1);
            }
        }

        /**
         * The user's own profile opens MyProfileActivity with no id; anyone else opens
         * ProfileActivity with user_id.
         */
        void goToProfile() {
            Intent profileIntent;
            if (guest.context.is_self) {
                profileIntent = new Intent(getActivity(), MyProfileActivity.class);

            } else {
                profileIntent = new Intent(getActivity(), ProfileActivity.class);
                profileIntent.putExtra("user_id", guest.id);
            }

            getActivity().startActivity(profileIntent);
        }
    }
}
