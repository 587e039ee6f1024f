/*
 * Shows a swipe-refreshable list of events from the API; a mode code and an optional filter string
 * in the fragment arguments choose which query runs. onStart and pull-to-refresh call loadEvents,
 * whose EventsSubscriber replaces mFullEventsList and sets the paging cursor mLastItemId from the
 * last event's timestamp. Scrolling to the last row fetches older pages through
 * MoreEventsSubscriber, which appends to the same list until an empty page clears the cursor. The
 * inner adapter draws mFullEventsList plus a trailing "no more events" row once paging ends. Row
 * clicks open event details, and taps on host photos open profiles; in my-events mode a list
 * header replaces the empty text.
 */
package com.dalderel.letsapp.fragments;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.AppConfig;
import com.dalderel.letsapp.CreateEventActivity;
import com.dalderel.letsapp.EventDetailsActivity;
import com.dalderel.letsapp.MyProfileActivity;
import com.dalderel.letsapp.ProfileActivity;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.api.BaseSubscriber;
import com.dalderel.letsapp.data.Event;
import com.dalderel.letsapp.util.ImageUtilities;
import com.dalderel.letsapp.util.Logr;
import com.squareup.picasso.RequestCreator;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import rx.Subscriber;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A fragment representing a list of events.
 * <p/>
 * Mode codes
 * 1: load invited events (default)
 * 2: load past events
 * 3: load upcoming events
 * 4: load the events of the user given as filter
 * 5: load the current user's events
 * 6: load the events on the date given as filter
 */
public class EventsListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    /**
     * Bundle keys for the arguments that onCreateView reads; the MODE_ values match the codes
     * listed in the class comment.
     */
    public static final String EXTRA_FILTER = "list_filter";
    public static final String EXTRA_MODE = "list_mode";
    public static final int MODE_EVENTS = 1;
    public static final int MODE_PAST = 2;
    public static final int MODE_UPCOMING = 3;
    public static final int MODE_EVENTS_BY_USER = 4;
    public static final int MODE_MY_EVENTS = 5;
    public static final int MODE_EVENTS_BY_DATE = 6;

    private static final int REQ_LOAD_EVENTS = 3;
    /**
     * One of the MODE_ constants; it selects the query in loadEvents and onScroll and how an empty
     * result is shown.
     */
    private int mMode;
    /**
     * In MODE_EVENTS_BY_USER this is the user id passed to getUserEvents; in MODE_EVENTS_BY_DATE
     * it is parsed with the pattern "yyyy-MM-dd'T'HH:mm:ss".
     */
    private String mFilter;
    private TextView mEmptyTextView;

    /**
     * Backing list for the adapter. EventsSubscriber replaces it with each first-page result, and
     * MoreEventsSubscriber appends each later page to it.
     */
    private List<Event> mFullEventsList = new LinkedList<>();

    @InjectView(R.id.swipe_refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @InjectView(R.id.lst_events)
    ListView mEventsListView;

    /**
     * One adapter and one instance of each listener serve every row, so the click handlers read
     * the row's event or user from view tags instead of holding their own copy.
     */
    private EventsListAdapter mEventsListAdapter = new EventsListAdapter();
    private OnProfileClickListener mOnProfileClickListener = new OnProfileClickListener();
    private OnEventClickListener mOnEventClickListener = new OnEventClickListener();
    /**
     * Set just before a page request is subscribed and cleared in MoreEventsSubscriber's onNext or
     * onError, so repeated scroll callbacks do not start a second request while one is pending.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Paging cursor: the timestamp of the last loaded event, sent as the "before" argument. Null
     * means nothing more to fetch, which stops onScroll and lets the adapter show its end row.
     */
    private String mLastItemId;
    /**
     * Header view created only in MODE_MY_EVENTS; it holds the "no events" prompt and the
     * first-time create button.
     */
    private View mNoEventsView;

    /**
     * True until a load has delivered events; onStart recomputes it from the current list.
     */
    private boolean mIsFirstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frgmt_events_list, container, false);
        // Arguments must be set, as every factory below does; the mode falls back to MODE_EVENTS
        // when the bundle has no mode.
        mMode = getArguments().getInt(EXTRA_MODE, MODE_EVENTS);
        mFilter = getArguments().getString(EXTRA_FILTER);

        // Binds mSwipeRefreshLayout and mEventsListView, which the following lines use.
        ButterKnife.inject(this, rootView);
        // The refresh spinner cycles through these four colors.
        mSwipeRefreshLayout.setColorScheme(R.color.palette_events, R.color.palette_create_event,
                R.color.palette_friends, R.color.palette_notifications);
        mEmptyTextView = (TextView) rootView.findViewById(R.id.txt_empty);

        // In my-events mode the empty state is a list header rather than the list's empty view.
        // Its inner layout starts hidden and the header has zero minimum height;
        // EventsSubscriber.onNext stretches and shows it when no events arrive.
        if(mMode == MODE_MY_EVENTS) {
            mNoEventsView = LayoutInflater.from(getActivity()).inflate(R.layout.lyt_no_events, mEventsListView, false);
            mNoEventsView.setMinimumHeight(0);
            // The header is added before setAdapter below, which older Android versions require
            // for addHeaderView.
            mEventsListView.addHeaderView(mNoEventsView);
            mNoEventsView.findViewById(R.id.lyt_no_events).setVisibility(View.GONE);
            // The text view is hidden because it is not set as the empty view in this mode, and
            // the adapter's isEmpty reports false here.
            mEmptyTextView.setVisibility(View.GONE);
        } else {
            mEventsListView.setEmptyView(mEmptyTextView);
        }



        ButterKnife.inject(this, rootView);
        mEventsListView.setAdapter(mEventsListAdapter);
        mEventsListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Scroll callbacks drive paging in onScroll.
        mEventsListView.setOnScrollListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        // Every time list is made visible, we want to refresh the list
        mIsFirstLoad = mFullEventsList == null || mFullEventsList.size() == 0;
        // Passes true when events are already shown. loadEvents starts the spinner and the query
        // for mMode in either case.
        loadEvents(!mIsFirstLoad);
        super.onStart();
    }

    /**
     * Each factory stores its mode, plus the user id as filter for user events, in the argument
     * bundle. onCreateView reads that bundle, so the settings also hold when the system recreates
     * the fragment.
     */
    public static EventsListFragment newMyEventsInstance() {
        EventsListFragment fragment = new EventsListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, MODE_MY_EVENTS);
        fragment.setArguments(args);
        return fragment;
    }

    public static EventsListFragment newPastInstance() {
        EventsListFragment fragment = new EventsListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, MODE_PAST);
        fragment.setArguments(args);
        return fragment;
    }

    public static EventsListFragment newUpcomingInstance() {
        EventsListFragment fragment = new EventsListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, MODE_UPCOMING);
        fragment.setArguments(args);
        return fragment;
    }

    public static EventsListFragment newInvitedEventsInstance() {
        EventsListFragment fragment = new EventsListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, MODE_EVENTS);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * userId becomes mFilter, which loadEvents passes to getUserEvents.
     */
    public static EventsListFragment newUserEventsInstance(String userId) {
        EventsListFragment fragment = new EventsListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, MODE_EVENTS_BY_USER);
        args.putString(EXTRA_FILTER, userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Click handler for the optional first-time create button; it starts CreateEventActivity.
     */
    @Optional
    @OnClick(R.id.btn_create_event_first_time)
    public void createEvent() {
        Intent intent = new Intent(getActivity(), CreateEventActivity.class);
        startActivity(intent);
    }


    /**
     * Turns on the spinner, then subscribes a new EventsSubscriber to the query for mMode. Each
     * request runs on a new thread and delivers on the main thread; bindFragment forwards results
     * only while the fragment is attached.
     */
    private void loadEvents(boolean isRefresh) {
        // EventsSubscriber turns the spinner off in onCompleted or onError.
        mSwipeRefreshLayout.setRefreshing(true);

        switch (mMode) {
            case MODE_MY_EVENTS:
                AndroidObservable.bindFragment(this, Api.with(getActivity()).postLogin().getMyEvents())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new EventsSubscriber());
                break;
            case MODE_EVENTS:
                AndroidObservable.bindFragment(this, Api.with(getActivity()).postLogin().getInvitedEvents())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new EventsSubscriber());
                break;
            case MODE_PAST:
                AndroidObservable.bindFragment(this, Api.with(getActivity()).postLogin().getPastEvents())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new EventsSubscriber());
                break;
            case MODE_UPCOMING:
                AndroidObservable.bindFragment(this, Api.with(getActivity()).postLogin().getUpcomingEvents())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new EventsSubscriber());
                break;
            case MODE_EVENTS_BY_USER:
                AndroidObservable.bindFragment(this, Api.with(getActivity()).postLogin().getUserEvents(mFilter))
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new EventsSubscriber());
                break;
            case MODE_EVENTS_BY_DATE:
                try {
                    // SimpleDateFormat uses the device's default time zone and locale, and any
                    // text that does not match the pattern throws ParseException.
                    Date eventsDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(mFilter);
                    Calendar c = Calendar.getInstance();
                    c.setTime(eventsDate);

                    AndroidObservable.bindFragment(this, Api
                            .with(getActivity())
                            .postLogin()
                            .getEventByYearMonthDay(String.valueOf(c.get(Calendar.YEAR)),
                                    String.valueOf(c.get(Calendar.MONTH) + 1),
                                    String.valueOf(c.get(Calendar.DAY_OF_MONTH))))
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new EventsSubscriber());
                } catch (ParseException e) {
                    // A filter that fails to parse is only logged and reported; no request is
                    // made.
                    Crashlytics.logException(e);
                    Logr.e("com.dalderel.letsapp", e.getMessage(), e);
                }
                break;
        }
    }

    /**
     * Relies on getView having tagged each event row with its ViewHolder and set holder.event to
     * the row's current event.
     */
    class OnEventClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            openEvent(viewHolder.event);
        }
    }

    /**
     * Sends both the id and the whole Event, so Event must be Serializable or Parcelable for
     * putExtra to accept it.
     */
    public void openEvent(Event event) {
        Intent singleEventIntent = new Intent(getActivity(),
                EventDetailsActivity.class);
        singleEventIntent.putExtra("event_id", event.id);
        singleEventIntent.putExtra("event", event);

        startActivity(singleEventIntent);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the first page, and EventsSubscriber then replaces any pages
        // loaded before.
        loadEvents(true);
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // getLastVisiblePosition counts from zero, so the +1 matches the total when the last row
        // shows. With 10 rows, position 9 gives 10 == 10. The total includes the header and the
        // end row.
        if (!mIsLoadingMore && listView.getLastVisiblePosition() + 1 == totalItemCount) {
            // A null cursor means no first page has arrived yet or the last page came back empty,
            // so there is nothing to request.
            if (mLastItemId == null) {
                return;
            }

            // Only invited, past, upcoming and date modes page; user and my-events modes load a
            // single list. Each branch sets mIsLoadingMore before it subscribes.
            if (mMode == MODE_EVENTS) {
                Logr.d("com.dalderel.letsapp", "Load more events");
                mIsLoadingMore = true;
                AndroidObservable.bindFragment(this, Api.with(getActivity()).postLogin().getInvitedEventsBefore(mLastItemId))
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new MoreEventsSubscriber());
            }

            if (mMode == MODE_PAST) {
                Logr.d("com.dalderel.letsapp", "Load more events");
                mIsLoadingMore = true;
                AndroidObservable.bindFragment(this, Api.with(getActivity()).postLogin().getPastEventsBefore(mLastItemId))
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new MoreEventsSubscriber());
            }

            if (mMode == MODE_UPCOMING) {
                Logr.d("com.dalderel.letsapp", "Load more events");
                mIsLoadingMore = true;
                AndroidObservable.bindFragment(this, Api.with(getActivity()).postLogin().getUpcomingEventsBefore(mLastItemId))
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new MoreEventsSubscriber());
            }

            if (mMode == MODE_EVENTS_BY_DATE) {
                Logr.d("com.dalderel.letsapp", "Load more events");

                try {
                    Date eventsDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(mFilter);
                    Calendar c = Calendar.getInstance();
                    c.setTime(eventsDate);

                    // The flag is set only once parsing succeeds; a bad filter leaves it false.
                    mIsLoadingMore = true;
                    // The same year, month and day strings as in loadEvents, with the cursor in
                    // front.
                    AndroidObservable.bindFragment(this, Api.with(getActivity()).postLogin().getEventByYearMonthDayBefore(mLastItemId, String.valueOf(c.get(Calendar.YEAR)),
                            String.valueOf(c.get(Calendar.MONTH) + 1),
                            String.valueOf(c.get(Calendar.DAY_OF_MONTH))))
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new MoreEventsSubscriber());
                } catch (ParseException e) {
                    Crashlytics.logException(e);
                    Logr.e("com.dalderel.letsapp", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Unused callback of AbsListView.OnScrollListener; paging relies on onScroll alone.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    // Builds a share intent aimed at the Twitter composer, or null if it isn't installed
    private Intent getTwitterIntent(Event event) {
        try {
            Intent queryIntent = new Intent(Intent.ACTION_SEND);
            queryIntent.putExtra(Intent.EXTRA_TEXT, "Testing, ignore");
            queryIntent.setType("*/*");
            List<ResolveInfo> activityList = getActivity().getPackageManager().queryIntentActivities(queryIntent, 0);
            int len = activityList.size();
            for (int i = 0; i < len; i++) {
                ResolveInfo app = activityList.get(i);
                if ("com.twitter.android.composer.TextFirstComposerActivity".equals(app.activityInfo.name)) {
                    ActivityInfo activity = app.activityInfo;
                    // Naming the exact component sends the share straight to that activity, with
                    // no chooser.
                    ComponentName componentName = new ComponentName(activity.applicationInfo.packageName, activity.name);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    shareIntent.setComponent(componentName);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out " + event.title + " on LetsApp.");
                    // The cover URL goes through URL and then URI; a malformed value lands in the
                    // catch, and the method returns null.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, new URL(event.cover.mobile.url).toURI());
                    return shareIntent;
                }
            }
            return null;
        } catch (ActivityNotFoundException | MalformedURLException | URISyntaxException e) {
            return null;
        }
    }

    /**
     * Receives a first-page load: it replaces the list, resets the paging cursor and the my-events
     * header, then refreshes the adapter.
     */
    public class EventsSubscriber extends BaseSubscriber<List<Event>> {

        @Override
        public void onCompleted() {
            // Stops the spinner that loadEvents started.
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onError(Throwable e) {
            // When handleCommonErrors returns true, this method shows no message and leaves the
            // spinner as it is.
            if (!handleCommonErrors(e)) {
                Crouton.showText(EventsListFragment.this.getActivity(), "Error loading events, please try again", Style.ALERT);
                Logr.e("Events", "Error loading events", e);

                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }

        @Override
        public void onNext(List<Event> events) {
            Logr.d("Events", "Events loaded successfully");
            // Replaces rather than appends, so a refresh drops any pages loaded earlier.
            mFullEventsList = events;
            if (mFullEventsList.size() == 0) {
                // An empty result clears the cursor so onScroll will not page. Because the list is
                // also empty, the adapter shows no end row.
                mLastItemId = null;
                mEmptyTextView.setText("No events to show");
                if(mMode == MODE_MY_EVENTS) {
                    // Stretches the header to the list's measured height so the prompt fills the
                    // list area; the else branch shrinks it back to zero.
                    mNoEventsView.setMinimumHeight(mEventsListView.getMeasuredHeight());
                    mNoEventsView.findViewById(R.id.lyt_no_events).setVisibility(View.VISIBLE);
                }
            } else {
                if(mMode == MODE_MY_EVENTS) {
                    mNoEventsView.setMinimumHeight(0);
                    mNoEventsView.findViewById(R.id.lyt_no_events).setVisibility(View.GONE);
                }
                // The cursor for the next page is the last event's timestamp as text.
                mLastItemId = mFullEventsList.get(mFullEventsList.size() - 1).timestamp.toString();
            }

            // Calls the overridden notifyDataSetChanged, which recomputes whether the end row
            // shows.
            mEventsListAdapter.notifyDataSetChanged();
            mIsFirstLoad = false;
        }
    }

    /**
     * Receives a paging result. It extends plain Subscriber, so errors skip handleCommonErrors and
     * only show a message.
     */
    public class MoreEventsSubscriber extends Subscriber<List<Event>> {

        @Override
        public void onCompleted() {
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onError(Throwable e) {
            // Clearing the flag lets a later scroll retry the same cursor.
            mIsLoadingMore = false;
            Crouton.showText(EventsListFragment.this.getActivity(), "Error loading events, please try again", Style.ALERT);
        }

        @Override
        public void onNext(List<Event> events) {
            mIsLoadingMore = false;
            // An empty page ends paging: the null cursor stops onScroll, and the adapter then adds
            // its end row. With 20 events loaded, getCount becomes 21 and position 20 is the end
            // row.
            if (events.size() == 0) {
                mLastItemId = null;
            } else {
                // Appends so that rows already shown keep their positions.
                mFullEventsList.addAll(events);
                mLastItemId = mFullEventsList.get(mFullEventsList.size() - 1).timestamp.toString();
            }
            mEventsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Cached on each event row view through setTag. eventId records which event the views were
     * last filled for; event is the one the row now shows, read by OnEventClickListener.
     */
    class ViewHolder {
        String eventId;
        Event event;

        @Optional
        @InjectView(R.id.img_event_photo)
        ImageView eventImage;

        @Optional
        @InjectView(R.id.img_event_icon)
        ImageView eventIcon;

        @Optional
        @InjectView(R.id.img_host_photo)
        ImageView hostImage;

        @Optional
        @InjectView(R.id.txt_event_name)
        TextView eventName;

        /**
         * Location and guest count are required, so every row layout must contain them.
         */
        @InjectView(R.id.txt_event_location)
        TextView eventLocation;

        @InjectView(R.id.txt_event_guests_count)
        TextView eventGuestCount;

        @Optional
        @InjectView(R.id.txt_event_date)
        TextView eventTime;

        @Optional
        @InjectView(R.id.txt_event_details)
        TextView eventDetails;
    }

    /**
     * Reads the user id from the host image's tag, which bindEventView sets; the tag "me" opens
     * the current user's own profile instead.
     */
    class OnProfileClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(v != null && v.getTag() != null) {
                String userId = v.getTag().toString();
                if (userId.equals("me")) {
                    Intent profileIntent = new Intent(getActivity(), MyProfileActivity.class);
                    getActivity().startActivity(profileIntent);
                } else {
                    Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
                    profileIntent.putExtra("user_id", userId);
                    getActivity().startActivity(profileIntent);
                }
            }else{
                // With no tag there is no profile to open, so it reports the loaded event ids
                // joined with commas, such as "a,b," with a trailing comma, to Crashlytics.
                String eventsIds = "";
                if(mFullEventsList != null){
                    for(Event item  : mFullEventsList){
                        eventsIds+= item.id+",";
                    }
                }
                Crashlytics.logException(new Exception("WTF: Clicked a profile photo in Events List, got a null user! Ids:"+eventsIds));
            }
        }
    }

    /**
     * Has one row per event in mFullEventsList, plus a trailing text row once paging has ended on
     * a non-empty list.
     */
    class EventsListAdapter extends BaseAdapter {

        private boolean mShouldShowNoMoreItem;

        @Override
        public void notifyDataSetChanged() {
            // Recomputed on every notify, so the end row follows the current list and cursor.
            mShouldShowNoMoreItem = false;

            if (mFullEventsList != null && mFullEventsList.size() > 0 && mLastItemId == null) {
                mShouldShowNoMoreItem = true;
            }

            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // For example, 5 events with the end row give 6, and index 5 is the end row.
            int count = mFullEventsList.size();
            if (mShouldShowNoMoreItem) {
                count++;
            }
            return count;
        }

        @Override
        public Object getItem(int i) {
            return mShouldShowNoMoreItem && i == getCount() - 1 ? "No More Events" : mFullEventsList.get(i);
        }

        @Override
        public int getViewTypeCount() {
            // Type 1 is the end row and type 0 an event row, so the list recycles each kind of
            // view only for rows of the same type.
            return 2;
        }

        @Override
        public int getItemViewType(int i) {
            return mShouldShowNoMoreItem && i == getCount() - 1 ? 1 : 0;
        }


        @Override
        public long getItemId(int i) {
            // The end row's id is the hash of a constant string; event rows use the Event's
            // hashCode.
            return mShouldShowNoMoreItem && i == getCount() - 1 ? "No More Events".hashCode() : mFullEventsList.get(i).hashCode();
        }

        @Override
        public View getView(int i, View convertView, final ViewGroup viewGroup) {
            View view = convertView;
            // With two view types, any convertView here is an earlier end row that already holds
            // its text, so it is reused unchanged.
            if (mShouldShowNoMoreItem && i == getCount() - 1) {

                if (convertView == null) {
                    TextView txtView = new TextView(getActivity());
                    txtView.setGravity(Gravity.CENTER);
                    txtView.setText("No more events to show");
                    view = txtView;
                }
            } else {

                if (view == null) {
                    // create view
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_event, viewGroup, false);
                }

                // load view content
                final Event event = mFullEventsList.get(i);


                // Get the view holder if it's not null and if its from another feed item. Views are recycled.
                ViewHolder viewHolder;
                // Only a freshly inflated view lacks a tag; recycled views keep their holder.
                if (view.getTag() != null) {
                    viewHolder = (ViewHolder) view.getTag();
                } else {
                    // Inject content to new view to create view holder
                    viewHolder = new ViewHolder();

                    ButterKnife.inject(viewHolder, view);
                    // The host photo listener is attached once, when the holder is created.
                    viewHolder.hostImage.setOnClickListener(mOnProfileClickListener);
                    view.setTag(viewHolder);
                }
                // Set on every call so a click opens this row's event even when rebinding below is
                // skipped.
                viewHolder.event = event;

                // A recycled row already filled for this event id keeps its text, images and
                // listener; otherwise the row is filled again.
                if (event == null || viewHolder.eventId == null || !event.id.equals(viewHolder.eventId)) {
                    bindEventView(viewHolder, event);
                    loadEventImage(viewHolder.eventImage, event.cover.url);
                    view.setOnClickListener(mOnEventClickListener);
                }
            }

            return view;
        }

        private void loadEventImage(ImageView eventImage, String imageUrl) {
            RequestCreator picassoRequest = ImageUtilities.getPicasso(getActivity()).load(imageUrl);
            // Width and height are 0 before the view is laid out, so a new row loads the image
            // without resize or crop; Picasso's centerCrop needs the resize.
            if (eventImage.getWidth() > 0 && eventImage.getHeight() > 0) {
                picassoRequest.resize(eventImage.getWidth(), eventImage.getHeight()).centerCrop();
            }
            picassoRequest.into(eventImage);
        }

        private void bindEventView(ViewHolder holder, Event event) {
            // Records the bound id that getView compares on later calls.
            holder.eventId = event.id;
            holder.eventName.setText(event.title);

            if (event.guests_count != null) {
                holder.eventGuestCount.setText(String.valueOf(event.guests_count));

            }

            if (event.location != null) {
                holder.eventLocation.setText(event.location.getName());
            }

            if (event.starts_at != null) {
                // Formats as abbreviated weekday, day of month, abbreviated month name and 12-hour
                // time with AM/PM, in AppConfig's default locale.
                holder.eventTime.setText(new SimpleDateFormat("EEE, d LLL hh:mm a", AppConfig.getDefaultLocale()).format(event.starts_at.getTime()));
            } else {
                holder.eventTime.setText("");
            }

            // A host gets the tag "me", so OnProfileClickListener opens MyProfileActivity;
            // otherwise the tag holds the creator's user id.
            if (event.context != null && Boolean.TRUE.equals(event.context.is_host)) {
                holder.hostImage.setTag("me");
            } else if (event.user != null) {
                holder.hostImage.setTag(event.user.id);
            }

            holder.eventDetails.setText(event.user != null ? "by " + event.user.name : "");

            if (event.category != null && event.category.icon != null && event.category.icon.medium != null) {
                ImageUtilities.displayImage(getActivity(), event.category.icon.medium.url, holder.eventIcon, false, true);
            }

            // In my-events mode the creator line is hidden, and the host photo is made invisible
            // while still taking up its space in the row.
            if (mMode == MODE_MY_EVENTS) {
                holder.eventDetails.setVisibility(View.GONE);
                holder.hostImage.setVisibility(View.INVISIBLE);
            }

            if (event.user != null) {
                ImageUtilities.displayImage(getActivity(), event.user.getAvatarPhotoUrl(), holder.hostImage, true, false);
            }
        }

        @Override
        public boolean isEmpty() {
            // Always reports non-empty in my-events mode, where the header carries the empty
            // state; other modes use the base check against getCount.
            return mMode != MODE_MY_EVENTS && super.isEmpty();
        }
    }
}
