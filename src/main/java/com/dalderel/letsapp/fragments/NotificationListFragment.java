/*
 * Shows one page-by-page list of server notifications, either requests or updates depending on the
 * mode argument, and routes each tapped item to the screen or confirmation dialog its namespace
 * and trigger call for. A full load runs from onStart and pull-to-refresh and replaces
 * mNotifications, while scrolling to the bottom appends older pages using lastId as the cursor.
 * Any page with unseen items is marked seen on the server, and the shared unseen count is lowered
 * and broadcast. Confirmation results come back through onActivityResult and become RSVP,
 * friend-accept or location-send calls, each followed by a full reload. Location replies combine a
 * last known fix with live updates that this fragment receives as its own LocationListener.
 */
package com.dalderel.letsapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.dalderel.letsapp.ConfirmationDialogActivity;
import com.dalderel.letsapp.EventDetailsActivity;
import com.dalderel.letsapp.ProfileActivity;
import com.dalderel.letsapp.ProfileSlidingMenuFragment;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.UserLocationResponseActivity;
import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.api.BaseSubscriber;
import com.dalderel.letsapp.api.ObservableHelper;
import com.dalderel.letsapp.data.gson.Notification;
import com.dalderel.letsapp.data.gson.NotificationIdCollection;
import com.dalderel.letsapp.data.gson.RsvpRequestBody;
import com.dalderel.letsapp.event.Events;
import com.dalderel.letsapp.util.DateUtilities;
import com.dalderel.letsapp.util.ImageUtilities;
import com.dalderel.letsapp.util.Logr;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import retrofit.client.Response;

import rx.android.observables.AndroidObservable;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

/**
 * Acts as its own click, scroll, refresh and location listener, so the list, swipe layout and
 * LocationManager all call back into this instance.
 */
public class NotificationListFragment extends Fragment implements AdapterView.OnItemClickListener,  LocationListener,
        AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bundle key the two factory methods write and onCreateView reads.
     */
    public static final String EXTRA_MODE = "list_mode";
    /**
     * The mode picks which pair of endpoints loadNotifications and loadMoreNotifications call.
     */
    public static final int MODE_REQUESTED = 1;
    public static final int MODE_NEWS = 4;
    /**
     * Request codes given to startActivityForResult in onItemClick and matched in onActivityResult
     * to tell the confirmation results apart.
     */
    private static int REQ_ACT_RSVP = 163;
    private static int REQ_ACT_ACCEPT_MEEN_FEEN = 162;
    private static int REQ_ACCEPT_FRIENDSHIP = 4;
    private static int REQ_SEND_LOCATION = 164;
    private static int REQ_ACT_ACCEPT_FRIEND_REQUEST = 161;
    /**
     * Set by the view injector inside onCreateView, so this field and the swipe layout are null
     * until then.
     */
    @InjectView(R.id.lst_notifications)
    DynamicListView mLstNotifications;
    @InjectView(R.id.swipe_refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The list the adapter renders; a full load replaces it, paging appends to it, and
     * swipe-dismiss and an accepted friend request remove items from it.
     */
    private List<Notification> mNotifications;
    private NotificationsListAdapter mAdapter;
    /**
     * Id of the last item of the latest non-empty page, sent as the cursor to the "Before"
     * endpoints; while it is null onScroll never pages.
     */
    private String lastId ;
    private int mMode ;
    /**
     * True while a page request is in flight, and kept true after an empty page so no more pages
     * are asked for; only a successful full load sets it false again.
     */
    private boolean mIsLoadingMore;
    /**
     * Root view of this fragment, used by the loaders to reach the loading and empty views.
     */
    View view ;
    /** Pending events requires deleting notification associated with it
     * event in case of success */
    private Map<String, Notification> mPendingActionsNotifications ;
    /**
     * Source of last known fixes and live updates while a location reply is being prepared.
     */
    private LocationManager mLocationManager;
    /** Represents last known location */
    private Location mLastKnownLocation;
    /** Represents user pending action to be performed on certain
     * triggers like  accepting meenFeen request */
    private String pendingActionId;

    /**
     * getArguments must not be null here; both factory methods set the mode argument, and a
     * missing key falls back to MODE_REQUESTED.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Fabric.with(getActivity(), new Crashlytics());
        NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening the list removes every status-bar notification this app has posted, not only
        // those of the current mode.
        mNotifyMgr.cancelAll();

        // The pending-action map is created here, which is why deleteNotificationForObject checks
        // it for null.
        mPendingActionsNotifications = new HashMap<>();
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Bundle args = getArguments();
        mMode = args.getInt(EXTRA_MODE, MODE_REQUESTED);
        view = inflater.inflate(R.layout.frgmt_notifications_list, container, false);
        // Injection must come before the two listener calls below, because both fields are null
        // until then.
        ButterKnife.inject(this, view);
        mLstNotifications.setOnScrollListener(this);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        return view ;
    }

    /**
     * Both branches are identical apart from the endpoint: requested items for MODE_REQUESTED,
     * updates for MODE_NEWS; any other mode loads nothing.
     */
    void loadNotifications() {
        switch (mMode) {
            case MODE_REQUESTED:
                // bindActivity ties the request to the host activity and delivers its results on
                // the Android main thread, where the views below are touched.
                AndroidObservable.bindActivity(getActivity(), Api.with(getActivity()).postLogin().getNotificationsRequested()).subscribe(new BaseSubscriber<List<Notification>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // If handleCommonErrors returns false, a toast is shown, and the activity
                        // is closed only when nothing has been loaded yet, so a failed refresh
                        // keeps the list already on screen.
                        if(!handleCommonErrors(e)) {
                            Toast.makeText(getActivity(), "There was an error loading notifications", Toast.LENGTH_SHORT).show();
                            if (mNotifications == null || mNotifications.size() == 0) {
                                getActivity().finish();
                            }
                        }
                    }

                    @Override
                    public void onNext(List<Notification> notifications) {
                        view.findViewById(R.id.lyt_loading).setVisibility(View.GONE);
                        // Clearing the flag here lets paging start again after an empty page had
                        // stopped it.
                        mIsLoadingMore = false;
                        //hide refresher before anything
                        mSwipeRefreshLayout.setRefreshing(false);

                        // The adapter is an inner class that reads this field directly, so
                        // assigning the new list and notifying is enough for an existing adapter
                        // to show it.
                        mNotifications = notifications;
                        // Only the first successful load builds the adapter chain and turns on
                        // swipe-to-dismiss; later loads just notify the existing adapter.
                        if (mAdapter == null) {
                            mAdapter = new NotificationsListAdapter(mNotifications);
                            final SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(mAdapter);
                            // The animation adapter needs the list view it animates before it is
                            // set as that list's adapter.
                            animationAdapter.setAbsListView(mLstNotifications);
                            mLstNotifications.setAdapter(animationAdapter);
                            mLstNotifications.enableSwipeToDismiss(new OnDismissCallback() {

                                @Override
                                public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
                                    // Positions come in descending order, so removing the largest
                                    // index first leaves the smaller ones pointing at the same
                                    // items; for example [5, 2] removes item 5 and then item 2.
                                    for (int position : reverseSortedPositions) {
                                        Notification notification = mNotifications.get(position);
                                        // The server delete runs on a new thread with both
                                        // outcomes ignored, so the row disappears locally even if
                                        // the delete fails.
                                        Api.with(getActivity()).postLogin().deleteNotification(notification.id).subscribeOn(Schedulers.newThread()).subscribe(Actions.empty(), Actions.empty());
                                        mNotifications.remove(position);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }


                        // The empty view appears whenever the adapter reports zero items,
                        // including after every row has been swiped away.
                        mLstNotifications.setEmptyView(view.findViewById(R.id.txt_empty));
                        mLstNotifications.setOnItemClickListener(NotificationListFragment.this);
                        /**
                         * Notifications are now considered seen as soon as they are opened, because users always opens them.
                         * So let's make a call to server marking all notifications as seen.
                         */
                        final LinkedList<Integer> unseenNotifications = new LinkedList<>();
                        // Integer.valueOf parses the string id, so an id that is not a decimal
                        // integer throws NumberFormatException here.
                        for (Notification n : notifications) {
                            if (!n.seen) {
                                unseenNotifications.add(Integer.valueOf(n.id));
                            }
                        }
                        // The seen call resubscribes up to twice on error, giving at most three
                        // attempts, and any final error is dropped.
                        if (unseenNotifications.size() > 0) {
                            AndroidObservable.bindActivity(getActivity(), Api.with(getActivity()).postLogin().setSeenNotifications(NotificationIdCollection.from(unseenNotifications.toArray(new Integer[]{})))).retry(2).subscribe(Actions.empty(), Actions.empty());
                            // The static count is lowered by this page's unseen items, for example
                            // 7 with 3 unseen here becomes 4, and the new total is posted on the
                            // default EventBus.
                            ProfileSlidingMenuFragment.UNSEEN_NOTIFICATIONS_COUNT -= unseenNotifications.size();
                            //tell everyone else that we have got something
                            Events.OnUnseenNotificationsChangedEvent e = new Events.OnUnseenNotificationsChangedEvent();
                            e.unseen_notifications_count = ProfileSlidingMenuFragment.UNSEEN_NOTIFICATIONS_COUNT;
                            EventBus.getDefault().post(e);
                        }
                        // An empty first page leaves lastId as it was, so on the very first load
                        // onScroll will not page.
                        if (notifications.size() > 0) {
                            lastId = notifications.get(notifications.size() - 1).id;
                        }

                    }
                });
                break;

            case MODE_NEWS:
                // Same handling as the requested branch, fed from the updates endpoint.
                AndroidObservable.bindActivity(getActivity(), Api.with(getActivity()).postLogin().getNotificationsUpdates()).subscribe(new BaseSubscriber<List<Notification>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Same error rule as above: the activity closes only when no notifications
                        // are held.
                        if(!handleCommonErrors(e)) {
                            Toast.makeText(getActivity(), "There was an error loading notifications", Toast.LENGTH_SHORT).show();
                            if (mNotifications == null || mNotifications.size() == 0) {
                                getActivity().finish();
                            }
                        }
                    }

                    @Override
                    public void onNext(List<Notification> notifications) {
                        view.findViewById(R.id.lyt_loading).setVisibility(View.GONE);
                        mIsLoadingMore = false;
                        //hide refresher before anything
                        mSwipeRefreshLayout.setRefreshing(false);

                        // As above, reassigning the field is what the inner adapter picks up on
                        // notify.
                        mNotifications = notifications;
                        if (mAdapter == null) {
                            mAdapter = new NotificationsListAdapter(mNotifications);
                            final SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(mAdapter);
                            animationAdapter.setAbsListView(mLstNotifications);
                            mLstNotifications.setAdapter(animationAdapter);
                            mLstNotifications.enableSwipeToDismiss(new OnDismissCallback() {

                                @Override
                                public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
                                    // Descending positions keep the remaining indices valid while
                                    // items are removed one by one.
                                    for (int position : reverseSortedPositions) {
                                        Notification notification = mNotifications.get(position);
                                        Api.with(getActivity()).postLogin().deleteNotification(notification.id).subscribeOn(Schedulers.newThread()).subscribe(Actions.empty(), Actions.empty());
                                        mNotifications.remove(position);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }


                        mLstNotifications.setEmptyView(view.findViewById(R.id.txt_empty));
                        mLstNotifications.setOnItemClickListener(NotificationListFragment.this);
                        /**
                         * Notifications are now considered seen as soon as they are opened, because users always opens them.
                         * So let's make a call to server marking all notifications as seen.
                         */
                        final LinkedList<Integer> unseenNotifications = new LinkedList<>();
                        for (Notification n : notifications) {
                            if (!n.seen) {
                                unseenNotifications.add(Integer.valueOf(n.id));
                            }
                        }
                        // Mark-seen call, count update and broadcast, as in the requested branch.
                        if (unseenNotifications.size() > 0) {
                            AndroidObservable.bindActivity(getActivity(), Api.with(getActivity()).postLogin().setSeenNotifications(NotificationIdCollection.from(unseenNotifications.toArray(new Integer[]{})))).retry(2).subscribe(Actions.empty(), Actions.empty());
                            ProfileSlidingMenuFragment.UNSEEN_NOTIFICATIONS_COUNT -= unseenNotifications.size();
                            //tell everyone else that we have got something
                            Events.OnUnseenNotificationsChangedEvent e = new Events.OnUnseenNotificationsChangedEvent();
                            e.unseen_notifications_count = ProfileSlidingMenuFragment.UNSEEN_NOTIFICATIONS_COUNT;
                            EventBus.getDefault().post(e);
                        }
                        // Cursor for the next getNotificationsUpdatesBefore call.
                        if (notifications.size() > 0) {
                            lastId = notifications.get(notifications.size() - 1).id;
                        }

                    }
                });
                break;
        }
    }

    /**
     * Loading on every start means the list reloads whenever the user returns from an activity
     * opened by a tap.
     */
    @Override
    public void onStart() {
        loadNotifications();
        super.onStart();
    }

    /**
     * Builds a fragment for the requested list by putting MODE_REQUESTED under EXTRA_MODE.
     */
    public static NotificationListFragment newRequestedInstance() {
        NotificationListFragment fragment = new NotificationListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, NotificationListFragment.MODE_REQUESTED);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fragment for the updates list by putting MODE_NEWS under EXTRA_MODE.
     */
    public static NotificationListFragment newNewsInstance() {
        NotificationListFragment fragment = new NotificationListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, NotificationListFragment.MODE_NEWS);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The notification is read from the row's tag, set in getView, rather than from position;
     * namespaces are compared ignoring case, and triggers match exactly except in the locations
     * branch.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Notification notification = (Notification) view.getTag();
        // Votes, event locations, event timings and comments all open event details with
        // related.event.id.
        if (notification.namespace.equalsIgnoreCase("votes")) {
            Intent showEventIntent = new Intent(getActivity().getApplicationContext(), EventDetailsActivity.class);
            showEventIntent.putExtra("event_id", String.valueOf(notification.related.event.id));
            startActivity(showEventIntent);
        } else if (notification.namespace.equalsIgnoreCase("event_locations")) {
            Intent showEventIntent = new Intent(getActivity().getApplicationContext(), EventDetailsActivity.class);
            showEventIntent.putExtra("event_id", String.valueOf(notification.related.event.id));
            startActivity(showEventIntent);
        } else if (notification.namespace.equalsIgnoreCase("event_timings")) {
            Intent showEventIntent = new Intent(getActivity().getApplicationContext(), EventDetailsActivity.class);
            showEventIntent.putExtra("event_id", String.valueOf(notification.related.event.id));
            startActivity(showEventIntent);
        } else if (notification.namespace.equalsIgnoreCase("comments")) {
            Intent showEventIntent = new Intent(getActivity().getApplicationContext(), EventDetailsActivity.class);
            showEventIntent.putExtra("event_id", String.valueOf(notification.related.event.id));
            startActivity(showEventIntent);
        } else if (notification.namespace.equalsIgnoreCase("likes")) {

            /**
             * The related field of a like notification can be null, so it is checked before use.
             */
            if (notification.related != null) {
                // For likes the event id comes from related.id rather than related.event.id, and
                // show_likes asks the details screen to show its likes.
                Intent showEventIntent = new Intent(getActivity().getApplicationContext(), EventDetailsActivity.class);
                showEventIntent.putExtra("event_id", String.valueOf(notification.related.id));
                showEventIntent.putExtra("show_likes", true);
                startActivity(showEventIntent);
            }
        } else if (notification.namespace.equalsIgnoreCase("friends")) {
            if (notification.user != null) {
                // A friend request opens a confirmation with Accept and Not now, stores the
                // notification under the sender's user id for deleteNotificationForObject, and
                // sends the notification id so the accepted row can be removed afterwards.
                if ("request".equals(notification.trigger)) {
                    Intent acceptRequestIntent = new Intent(getActivity().getApplicationContext(), ConfirmationDialogActivity.class);
                    acceptRequestIntent.putExtra("text", notification.text);
                    mPendingActionsNotifications.put(String.valueOf(notification.user.id), notification);
                    if (notification.user.avatar != null && notification.user.avatar.square != null) {
                        acceptRequestIntent.putExtra("photo_uri", notification.user.avatar.square.url);
                    }
                    acceptRequestIntent.putExtra("positive", "Accept");
                    acceptRequestIntent.putExtra("neutral", "Not now");
                    acceptRequestIntent.putExtra("id", String.valueOf(notification.user.id));
                    /** we are passing notification id  it is very important to us because when we accept or reject request
                     * then notification for friend request should be removed*/
                    acceptRequestIntent.putExtra("notification_id", notification.id);
                    acceptRequestIntent.putExtra("type", "user");
                    startActivityForResult(acceptRequestIntent, REQ_ACT_ACCEPT_FRIEND_REQUEST);
                } else if("response".equals(notification.trigger)){
                    if(notification.user == null)
                        return ;
                    // A friend response opens the sender's profile.
                    Intent userProfileActivity = new Intent(getActivity().getApplicationContext(), ProfileActivity.class);
                    userProfileActivity.putExtra("user_id", String.valueOf(notification.user.id));
                    startActivity(userProfileActivity);
                }
            }

        } else if (notification.namespace.equalsIgnoreCase("events")) {
            // These three triggers just open the event, using related.id.
            if ("rsvp".equals(notification.trigger) || "remind".equals(notification.trigger) || "update".equals(notification.trigger)) {
                Intent showEventIntent = new Intent(getActivity().getApplicationContext(), EventDetailsActivity.class);
                showEventIntent.putExtra("event_id", String.valueOf(notification.related.id));
                startActivity(showEventIntent);
            } else if ("cancel".equals(notification.trigger)) {
                // cancelled events need no action
            } else {
                /**
                 * This is an rsvp request, so we have to ack on server.
                 */
                if (notification.related != null) {
                    // Any other events trigger is handled as an RSVP request: an In/Out
                    // confirmation keyed by event id, whose result comes back under REQ_ACT_RSVP.
                    Intent rsvpIntent = new Intent(getActivity().getApplicationContext(), ConfirmationDialogActivity.class);
                    mPendingActionsNotifications.put(String.valueOf(notification.related.id), notification);
                    rsvpIntent.putExtra("text", notification.text);
                    rsvpIntent.putExtra("id", String.valueOf(notification.related.id));
                    rsvpIntent.putExtra("positive", "In");
                    rsvpIntent.putExtra("negative", "Out");
                    if (notification.related.cover != null && notification.related.cover.square != null){
                        rsvpIntent.putExtra("photo_uri", notification.related.cover.square.url);
                    }
                    rsvpIntent.putExtra("type", "event");
                    startActivityForResult(rsvpIntent, REQ_ACT_RSVP);
                }
            }

        } else if (notification.namespace.equalsIgnoreCase("locations")) {
            // A location response opens the response screen with the sending user and the
            // notification text.
            if("response".equalsIgnoreCase(notification.trigger)){
                /** this is response from meenfeen request that some user has sent us (we must have requested
                 * this user for his location) */
                Intent meenFeenActivity = new Intent(getActivity().getApplicationContext(), UserLocationResponseActivity.class);
                meenFeenActivity.putExtra("user", notification.user);
                meenFeenActivity.putExtra("message", notification.text);
                startActivity(meenFeenActivity);
            } else if("request".equalsIgnoreCase(notification.trigger) && notification.user != null) {
                /**
                 * This is a request for location initiated by some user, we should ask user that if he accepts this request
                 */
                Intent acceptRequestIntent = new Intent(getActivity().getApplicationContext(), ConfirmationDialogActivity.class);
                acceptRequestIntent.putExtra("text", notification.text);
                acceptRequestIntent.putExtra("positive", "Send");
                acceptRequestIntent.putExtra("neutral", "Ignore");
                acceptRequestIntent.putExtra("id", String.valueOf(notification.user.id));
                mPendingActionsNotifications.put(String.valueOf(notification.user.id), notification);
                if (notification.user.avatar != null && notification.user.avatar.square != null) {
                    acceptRequestIntent.putExtra("photo_uri", notification.user.avatar.square.url);
                }
                startActivityForResult(acceptRequestIntent, REQ_ACT_ACCEPT_MEEN_FEEN);
            }

        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    /**
     * Pages once the last visible row is the last item, for example 20 items with last visible
     * position 19 gives 19 + 1 == 20; this fires on every scroll callback at the end, so
     * mIsLoadingMore prevents duplicate requests.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!mIsLoadingMore && absListView.getLastVisiblePosition() + 1 == totalItemCount) {
            if (lastId != null) {
                loadMoreNotifications();
            }
        }

    }

    /**
     * Also called directly after each confirmed action, right after setRefreshing(true), so the
     * spinner shows until the load's onNext hides it.
     */
    @Override
    public void onRefresh() {
        /** refresh everything */

        loadNotifications();
    }

    /**
     * The key is the related object's id (a user id or an event id), not a notification id; an
     * unknown key does nothing, and the local list is left unchanged.
     */
    public void deleteNotificationForObject(String id) {
        if(mPendingActionsNotifications == null)
                return ;
        if(mPendingActionsNotifications.containsKey(id)){
            // The stored notification's id is what gets deleted, and the entry is removed
            // afterwards so a second call for the same id does nothing.
            ApiRouter.deleteNotification(0, mPendingActionsNotifications.get(id).id, null, getActivity()).execute();
            mPendingActionsNotifications.remove(id);
        }
    }

    /**
     * The flag is set before the request so scroll callbacks that arrive meanwhile do not start a
     * second one.
     */
    void loadMoreNotifications() {
        mIsLoadingMore = true;
        switch (mMode) {
            case MODE_REQUESTED:
                AndroidObservable.bindActivity(getActivity(), Api.with(getActivity()).postLogin().getNotificationsRequestsBefore(lastId)).subscribe(new BaseSubscriber<List<Notification>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The flag is cleared only when handleCommonErrors returns false;
                        // otherwise it stays true and paging remains stopped until a full load.
                        if(!handleCommonErrors(e))
                            mIsLoadingMore = false;
                    }

                    @Override
                    public void onNext(List<Notification> notifications) {
                        mIsLoadingMore = false;
                        view.findViewById(R.id.lyt_loading).setVisibility(View.GONE);
                        // The page is appended to the same list the adapter reads, so notifying
                        // shows it under the existing rows.
                        mNotifications.addAll(notifications);
                        mAdapter.notifyDataSetChanged();

                        /**
                         * Notifications are now considered seen as soon as they are opened, because users always opens them.
                         * So let's make a call to server marking all notifications as seen.
                         */
                        final LinkedList<Integer> unseenNotifications = new LinkedList<>();
                        for (Notification n : notifications) {
                            if (!n.seen) {
                                unseenNotifications.add(Integer.valueOf(n.id));
                            }
                        }
                        if (unseenNotifications.size() > 0) {
                            // Unlike the full load, this mark-seen call has no retry.
                            AndroidObservable.bindActivity(getActivity(), Api.with(getActivity()).postLogin().setSeenNotifications(NotificationIdCollection.from(unseenNotifications.toArray(new Integer[]{})))).subscribe(Actions.empty(), Actions.empty());
                            ProfileSlidingMenuFragment.UNSEEN_NOTIFICATIONS_COUNT -= unseenNotifications.size();
                            //tell everyone else that we have got something
                            Events.OnUnseenNotificationsChangedEvent e = new Events.OnUnseenNotificationsChangedEvent();
                            e.unseen_notifications_count = ProfileSlidingMenuFragment.UNSEEN_NOTIFICATIONS_COUNT;
                            EventBus.getDefault().post(e);
                        }
                        // An empty page means there is nothing older, so the flag stays true and
                        // onScroll stops asking until loadNotifications clears it.
                        if (notifications.size() == 0) {
                            mIsLoadingMore = true;
                        } else {
                            lastId = notifications.get(notifications.size() - 1).id;
                        }

                    }
                });
                break;

            case MODE_NEWS:
                // Same paging logic as the requested branch, against the updates-before endpoint.
                AndroidObservable.bindActivity(getActivity(), Api.with(getActivity()).postLogin().getNotificationsUpdatesBefore(lastId)).subscribe(new BaseSubscriber<List<Notification>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Same rule as above: paging stays stopped when handleCommonErrors returns
                        // true.
                        if(!handleCommonErrors(e))
                            mIsLoadingMore = false;
                    }

                    @Override
                    public void onNext(List<Notification> notifications) {
                        mIsLoadingMore = false;
                        view.findViewById(R.id.lyt_loading).setVisibility(View.GONE);
                        mNotifications.addAll(notifications);
                        mAdapter.notifyDataSetChanged();

                        /**
                         * Notifications are now considered seen as soon as they are opened, because users always opens them.
                         * So let's make a call to server marking all notifications as seen.
                         */
                        final LinkedList<Integer> unseenNotifications = new LinkedList<>();
                        for (Notification n : notifications) {
                            if (!n.seen) {
                                unseenNotifications.add(Integer.valueOf(n.id));
                            }
                        }
                        if (unseenNotifications.size() > 0) {
                            AndroidObservable.bindActivity(getActivity(), Api.with(getActivity()).postLogin().setSeenNotifications(NotificationIdCollection.from(unseenNotifications.toArray(new Integer[]{})))).subscribe(Actions.empty(), Actions.empty());
                            ProfileSlidingMenuFragment.UNSEEN_NOTIFICATIONS_COUNT -= unseenNotifications.size();
                            //tell everyone else that we have got something
                            Events.OnUnseenNotificationsChangedEvent e = new Events.OnUnseenNotificationsChangedEvent();
                            e.unseen_notifications_count = ProfileSlidingMenuFragment.UNSEEN_NOTIFICATIONS_COUNT;
                            EventBus.getDefault().post(e);
                        }
                        // Empty page stops paging; otherwise the last id becomes the next cursor.
                        if (notifications.size() == 0) {
                            mIsLoadingMore = true;
                        } else {
                            lastId = notifications.get(notifications.size() - 1).id;
                        }

                    }
                });
                break;
        }
    }

    /**
     * The positive button is created with a null listener and given a View listener after show(),
     * because getButton returns null before the dialog is shown and a View listener does not
     * dismiss the dialog by itself, which lets the empty-name check keep it open.
     */
    void showSendLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_send_location, null);
        builder.setView(dialogView)
                .setPositiveButton(R.string.msg_send, null)
                .setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
                    // Cancel stops location updates started in onActivityResult.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        mLocationManager.removeUpdates(NotificationListFragment.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or an outside tap cancels the dialog and also stops updates.
                    public void onCancel(DialogInterface dialog) {
                        mLocationManager.removeUpdates(NotificationListFragment.this);
                    }
                });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText locationNameEditText = (EditText)dialogView.findViewById(R.id.edtxt_location_name);
                CompoundButton attachLocationCheckBox = (CompoundButton) dialogView.findViewById(R.id.chk_attach_location);
                // An empty name only shows a toast; the dialog stays open for another try.
                if(TextUtils.isEmpty(locationNameEditText.getText())){
                    Toast.makeText(getActivity(), "Please provide your location before sending.", Toast.LENGTH_SHORT).show();
                } else {
                    // sendLocation uses whatever mLastKnownLocation holds at the moment of this
                    // click.
                    sendLocation(locationNameEditText.getText().toString(), attachLocationCheckBox.isChecked());
                    alertDialog.dismiss();
                }
                // Updates are removed on every Send click, whether or not the dialog closes.
                mLocationManager.removeUpdates(NotificationListFragment.this);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only RESULT_OK results are acted on, and in that case data is used without a null check;
        // super is called for every result.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_ACT_RSVP) {
                String eventId = data.getStringExtra("id");
                // The id extra is parsed with Long.valueOf, which throws on a non-numeric id; the
                // positive extra, false when absent, becomes the RSVP answer.
                ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().rsvpEvent(Long.valueOf(eventId), new RsvpRequestBody(data.getBooleanExtra("positive", false))), new BaseSubscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Void aVoid) {
                        // just reload the data ... it's a expensive operation... but do we really care?
                        mSwipeRefreshLayout.setRefreshing(true);
                        // On success the whole list is reloaded, with the spinner turned on first.
                        onRefresh();
                    }
                });
            } else if(requestCode == REQ_ACT_ACCEPT_MEEN_FEEN){
                /**
                 * we have got to do two things, we have to send current location of user to server.
                 * we also have to decide if we should default to last known location or updates
                 * user must have a last known location
                 */
                Location locationProviderLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // Prefers the GPS last fix and falls back to the network one; if neither exists
                // mLastKnownLocation keeps its earlier value, which may be null.
                if (locationProviderLocation != null) {
                    mLastKnownLocation = locationProviderLocation;
                } else {
                    locationProviderLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (locationProviderLocation != null) {
                        mLastKnownLocation = locationProviderLocation;
                    }
                }
                // Each provider present is asked for updates with zero minimum time and distance,
                // so every fix reaches onLocationChanged while the dialog is open.
                if (mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                if (mLocationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                // The requester's user id, later used by sendLocation as the target of the reply.
                pendingActionId = data.getStringExtra("id");
                showSendLocationDialog();
            } else if (requestCode == REQ_ACT_ACCEPT_FRIEND_REQUEST){
                // The accepted row is found by notification id and removed from the local list
                // before any network call, so it disappears at once.
                String userId = data.getStringExtra("id");
                Notification acceptedNotification = null;
                String notification_id = data.getStringExtra("notification_id");
                for(Notification candidate : mNotifications){
                    Logr.v("notification_id", candidate.id);
                    if(candidate.id.equals(notification_id)){
                        acceptedNotification = candidate;
                        break;
                    }
                }
                if(acceptedNotification != null) {
                    mNotifications.remove(acceptedNotification);
                    mAdapter.notifyDataSetChanged();
                }
                // Accept, then delete the notification, then reload: the delete only starts after
                // the accept succeeds, and any error goes to handleCommonErrors with the local
                // removal kept.
                ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().acceptFriendRequest(userId), new BaseSubscriber<Response>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        handleCommonErrors(e);
                    }

                    @Override
                    public void onNext(Response o) {
                        String notification_id = data.getStringExtra("notification_id");
                        ObservableHelper.subscribe(NotificationListFragment.this, Api.with(getActivity()).postLogin().deleteNotification(notification_id), new BaseSubscriber<Response>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                handleCommonErrors(e);
                            }

                            @Override
                            public void onNext(Response response) {
                                mSwipeRefreshLayout.setRefreshing(true);
                                onRefresh();
                            }
                        });
                    }

                });
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onLocationChanged(Location location) {

        // A GPS fix removes this listener from both providers, since the same listener was
        // registered for GPS and network.
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            /**
             * we have got gps location, we don't have to listen to gps location updates anymore because
             * even if gps is off, network provider will return (bad) location
             */
            mLocationManager.removeUpdates(this);
        }
        // Keeps the newest fix by time, for example a stored time of 1000 is replaced by 1500 but
        // not by 900; the first fix is always kept when none is stored.
        if (mLastKnownLocation == null || location.getTime() > mLastKnownLocation.getTime()) {
            mLastKnownLocation = location;

        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Wrapper of API call to send location to some user in response to its meenFeen request
     */
    private void sendLocation(String locationDetails, boolean attachCoordinates) {
        // Builds the request body: details are always set, coordinates only when asked for and
        // known.
        com.dalderel.letsapp.data.gson.Location location = new com.dalderel.letsapp.data.gson.Location();

        // Coordinates are attached only when the checkbox is ticked and some fix exists.
        if (mLastKnownLocation != null && attachCoordinates) {
            location.latitude = mLastKnownLocation.getLatitude();
            location.longitude = mLastKnownLocation.getLongitude();
        }

        location.details = locationDetails;
        com.dalderel.letsapp.data.gson.Location.LocationWrapper locationWrapper = new com.dalderel.letsapp.data.gson.Location.LocationWrapper();
        locationWrapper.location = location;
        // Posts the reply to the user in pendingActionId; errors are ignored, and on success a
        // toast is shown and the list is reloaded.
        ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().sendLocationResponse(pendingActionId, locationWrapper), new BaseSubscriber<Response>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Response o) {
                Toast.makeText(getActivity(), "Location has been sent successfully", Toast.LENGTH_SHORT).show();
                // just reload the data ... it's a expensive operation... but do we really care?
                mSwipeRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
    }

    /**
     * Inner adapter that reads the fragment's mNotifications field on every call, so it always
     * reflects whatever list that field currently holds.
     */
    public class NotificationsListAdapter extends BaseAdapter {
        LruCache<String, Drawable> mNotificationImageLruCache;

        public NotificationsListAdapter(List<Notification> notifications) {
            // Assigns the outer field; the loaders pass the same list they just stored there.
            mNotifications = notifications;
            // sizeOf is not overridden, so each entry counts as one and the cache holds up to 50 *
            // 1000 = 50000 drawables.
            mNotificationImageLruCache = new LruCache<String, Drawable>(50 * 1000);
        }

        @Override
        public int getCount() {
            return mNotifications.size();
        }

        @Override
        public Object getItem(int position) {
            return mNotifications.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the hash of the string id, and hasStableIds below promises the list
            // that this id stays tied to the same item.
            return mNotifications.get(position).id.hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View v = view;
            // A recycled row is reused as is; every field below is set again so no value from its
            // previous item shows.
            if (v == null) {
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_notification, viewGroup, false);
            }
            final ImageView img = (ImageView) v.findViewById(R.id.img_notification_icon);
            Notification notification = mNotifications.get(position);
            // The tag is what onItemClick reads to find the tapped notification.
            v.setTag(notification);
            String photoUrl = null;
            // Image source order: the notification user's avatar, then the related event's
            // category icon, then the related user's avatar.
            if (notification.user != null && notification.user.avatar != null && notification.user.avatar.square != null) {
                photoUrl = notification.user.avatar.square.url;
            } else if (notification.related != null) {
                if (notification.related.event != null && notification.related.event.category != null && notification.related.event.category.icon != null) {
                    photoUrl = notification.related.event.category.icon.url;
                } else if (notification.related.user != null && notification.related.user.avatar != null && notification.related.user.avatar.square != null) {
                    photoUrl = notification.related.user.avatar.square.url;
                }
            }

            // A cached drawable is shown directly and Picasso is skipped.
            if (photoUrl != null && mNotificationImageLruCache.get(photoUrl) != null) {
                img.setImageDrawable(mNotificationImageLruCache.get(photoUrl));

            } else {
                // On a miss Picasso loads in RGB_565, using half the memory of ARGB_8888, resized
                // to fit the view and cut to a circle by the transformation.
                RequestCreator picassoRequest = Picasso.with(img.getContext()).load(photoUrl).config(Bitmap.Config.RGB_565);
                picassoRequest.fit();
                picassoRequest.transform(new ImageUtilities.CircularTransformation(img));
                // Final copy of the url so the callback can use it as the cache key.
                final String url = photoUrl;
                picassoRequest.into(img, new Callback() {


                    @Override
                    public void onSuccess() {
                        // Only successful loads are cached, so a failed url is requested again on
                        // the next bind.
                        mNotificationImageLruCache.put(url, img.getDrawable());
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
            TextView textView = (TextView) v.findViewById(R.id.txt_notification_text);
            textView.setText(notification.text);
            textView = (TextView) v.findViewById(R.id.txt_notification_time);

            // Only a non-empty created_at is parsed; otherwise the time text is left as the row
            // already had it.
            if (!notification.created_at.isEmpty()) {
                try {
                    // The ISO 8601 string is moved into the device time zone and formatted as
                    // abbreviated weekday, day, abbreviated month and 12-hour time with AM/PM; a
                    // ParseException is logged and the time is not set.
                    Calendar time = DateUtilities.getCalendarInMyTimeZone(DateUtilities.parseISO8601(notification.created_at));
                    SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM hh:mm a");
                    textView.setText(formatter.format(time.getTime()));
                } catch (ParseException e) {
                    Logr.e("com.dalderel.letsapp", e.getMessage(), e);
                }
            }

            // Unseen rows get an opaque highlight color and seen rows a transparent background;
            // both cases are set because rows are recycled.
            if (!notification.seen) {
                v.setBackgroundColor(0xffd6f7ff);
            } else {
                v.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            }
            return v;
        }
    }



}
