/*
 * Builds the sliding side menu: a profile header with the user's name and avatar, plus a four-row
 * list whose rows open the events, friends, notifications and settings activities. onCreateView
 * first fills the header from the user held by Application and then fetches the profile through
 * the API. Each result replaces that user, tags crash reports, is saved to preferences, sets the
 * static unseen count, refills the header and redraws the list. Row positions are shared between
 * onItemClick and the adapter through the MENU_*_INDEX constants. The avatar drawable and the
 * unseen count are static, so they outlive this fragment and are shared by every instance.
 */
package com.dalderel.letsapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.util.ImageUtilities;
import com.dalderel.letsapp.util.PreferencesHelper;
import com.squareup.picasso.Callback;

import rx.Subscriber;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProfileSlidingMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public static final int MENU_EVENTS_INDEX = 0;
    public static final int MENU_FRIENDS_INDEX = 1;
    public static final int MENU_NOTIFICATIONS_INDEX = 2;
    public static final int MENU_SETTINGS_INDEX = 3;

    /**
     * Written when a profile arrives and read by the adapter's getView for the notifications
     * badge; being static, the last value stays visible to every instance.
     */
    public static int UNSEEN_NOTIFICATIONS_COUNT = 0;

    private View sideMenuView;
    private ListView lstViewMenu;
    /**
     * Host activity, cast in onCreateView; the adapter uses it for inflating rows and
     * fillProfileView uses it for the screen density.
     */
    private BaseAuthenticatedActivity mActivity;
    private User mCurrentUser;

    /**
     * Cached avatar; once it is set, fillProfileView shows it and skips the network load.
     */
    public static Drawable sProfileImageDrawable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        sideMenuView = getActivity().getLayoutInflater().inflate(R.layout.frgmt_sliding_profile_menu, null);

        this.lstViewMenu = (ListView) sideMenuView.findViewById(R.id.lst_side_menu);
        // The adapter constructor reads string resources through getActivity, so it must be built
        // while the fragment is attached, as it is here.
        lstViewMenu.setAdapter(new SlidingMenuListAdapter());
        lstViewMenu.setOnItemClickListener(this);

        this.mActivity = (BaseAuthenticatedActivity) getActivity();
        // The user held by Application lets the header show details at once, before the network
        // reply arrives.
        mCurrentUser = ((Application) getActivity().getApplication()).getCurrentUser();
        fillProfileView();
        // Binds the header click to gotoProfile. The profile request below runs on a new thread,
        // delivers on the main thread and resubscribes up to three more times after an error.
        // bindFragment ties delivery to this fragment.
        ButterKnife.inject(this, sideMenuView);
        //Subscribe to the Api observable
        AndroidObservable.bindFragment(ProfileSlidingMenuFragment.this, Api.with(getActivity()).postLogin().getMyProfile())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .retry(3)
                .subscribe(new Subscriber<User>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(User user) {
                        // Replaces the user so the fillProfileView call below shows the fresh name
                        // and photo.
                        mCurrentUser = user;
                        Crashlytics.setString("user_id", user.id);
                        Crashlytics.setString("username", user.name);
                        // Saves the user as JSON under the preference key current_app_user_0.
                        PreferencesHelper.setStringPreference(getActivity().getApplicationContext(), "current_app_user_0", GsonHelper.getGson().toJson(user));

                        // Sets the value the notifications row reads. refresh then makes the list
                        // redraw, so a count of 3 appears on the badge without recreating the
                        // fragment.
                        UNSEEN_NOTIFICATIONS_COUNT = mCurrentUser.context.unseen_notifications_count;
                        fillProfileView();
                        refresh();
                    }
                });
        return sideMenuView;
    }

    /**
     * Fill the profile menu view with the profile details of the authenticated user
     */
    private void fillProfileView() {
        // Stops once the fragment is detached, since the code below needs the activity for its
        // context.
        if (getActivity() == null) {
            return;
        }

        TextView txt = ((TextView) sideMenuView
                .findViewById(R.id.txt_person_name));
        // Does nothing while no user is known, for example when Application had none and the
        // request has not yet answered.
        if (txt == null || mCurrentUser == null) {
            return;
        }
        txt.setText(mCurrentUser.name);

        final ImageView profileImageView = (ImageView) sideMenuView.findViewById(R.id.img_person_photo);

        // The shared drawable is shown without any network call once a previous load in any
        // instance has succeeded.
        if (sProfileImageDrawable != null) {
            profileImageView.setImageDrawable(sProfileImageDrawable);

        } else {
            // Requests the avatar through CircularTransformation at 100 dp square, center-cropped.
            // At a density of 2.0 this is (int)(100 * 2.0) = 200 by 200 pixels.
            ImageUtilities.getPicasso(getActivity().getApplicationContext())
                    .load(mCurrentUser.getAvatarPhotoUrl())
                    .transform(new ImageUtilities.CircularTransformation(profileImageView))
                    .resize((int) (100 * mActivity.getResources()
                                    .getDisplayMetrics().density),
                            (int) (100 * mActivity.getResources()
                                    .getDisplayMetrics().density)).centerCrop()
                    .into(profileImageView, new Callback() {

                        @Override
                        public void onSuccess() {
                            // Caches the loaded drawable so later fillProfileView calls, in this
                            // or another instance, reuse it.
                            sProfileImageDrawable = profileImageView.getDrawable();
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index,
                            long id) {
        // Positions map to screens through the same constants the adapter uses to place labels, so
        // the two must change together.
        switch (index) {
            case MENU_EVENTS_INDEX:
                startEventsActivity();
                break;

            case MENU_FRIENDS_INDEX:
                startMyFriendsActivity();
                break;

            case MENU_NOTIFICATIONS_INDEX:
                startNotificationsActivity();
                break;

            case MENU_SETTINGS_INDEX:
                startSettingsActivity();
                break;
            default:
                break;
        }
    }

    private void startEventsActivity() {
        Intent eventsIntent = new Intent(getActivity(), EventsActivity.class);
        // REORDER_TO_FRONT brings an existing events activity forward instead of starting a second
        // copy; NO_ANIMATION suppresses the transition.
        eventsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        eventsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().startActivity(eventsIntent);
    }

    private void startMyFriendsActivity() {
        Intent friendsListIntent = new Intent(getActivity(), MyFriendsListActivity.class);
        // CLEAR_TOP finishes any activities above an existing friends list instance and returns to
        // it.
        friendsListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        friendsListIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().startActivity(friendsListIntent);
    }

    private void startSettingsActivity() {
        Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
        // CLEAR_TOP returns to an existing settings instance by finishing the activities above it.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().startActivity(settingsIntent);
    }

    private void startNotificationsActivity() {
        Intent notificationsIntent = new Intent(getActivity(), NotificationsActivity.class);
        // CLEAR_TOP returns to an existing notifications instance by finishing the activities
        // above it.
        notificationsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().startActivity(notificationsIntent);
    }


    @OnClick(R.id.lyt_profile)
    void gotoProfile() {
        Intent profileIntent = new Intent(getActivity(), MyProfileActivity.class);
        profileIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        profileIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().startActivity(profileIntent);
    }

    /**
     * Fixed four-row adapter whose row order is defined by the MENU_*_INDEX constants. The labels
     * are read once, when the adapter is built.
     */
    class SlidingMenuListAdapter extends BaseAdapter {

        String[] items = new String[4];


        public SlidingMenuListAdapter() {
            items[MENU_EVENTS_INDEX] = getActivity().getString(R.string.msg_events);
            items[MENU_FRIENDS_INDEX] = getActivity().getString(R.string.msg_friends);
            items[MENU_NOTIFICATIONS_INDEX] = getActivity().getString(R.string.msg_feed);
            items[MENU_SETTINGS_INDEX] = getActivity().getString(R.string.msg_more);

        }

        @Override
        public int getCount() {
            // Always 4, one row for each index constant.
            return items.length;
        }

        @Override
        public Object getItem(int index) {
            return items[index];
        }

        @Override
        public long getItemId(int index) {
            // The position doubles as the id, which keeps ids stable, as hasStableIds reports.
            return index;
        }

        @Override
        public int getViewTypeCount() {
            // A single row type lets a recycled view from any position be reused at any other.
            return 1;
        }

        @Override
        public int getItemViewType(int index) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            // Inflates only when no recycled view is given. A recycled row can carry state from
            // another position, so the code below resets the text, icon, button and badge on each
            // call.
            if (view == null) {
                view = mActivity.getLayoutInflater().inflate(
                        R.layout.list_item_side_menu, parent, false);
            }
            TextView textView = ((TextView) view.findViewById(R.id.txt_item_title));
            textView.setText(items[index]);
            // Hidden by default so that a row recycled from position 0 does not keep showing the
            // create button.
            view.findViewById(R.id.btn_create_event).setVisibility(View.GONE);
            switch (index) {
                case 0:
                    textView.setTextColor(getResources().getColor(R.color.palette_events));
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_events_menu, 0, 0, 0);

                    view.findViewById(R.id.btn_create_event).setVisibility(View.VISIBLE);

                    // Binds the create button in this row to a new handler on every call for row
                    // 0; the handler reaches the fragment through its enclosing instance.
                    ButterKnife.inject(new CreateEventHandler(), view);

                    break;

                case 1:
                    textView.setTextColor(getResources().getColor(R.color.palette_events));
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_friends_menu, 0, 0, 0);

                    break;
                case 2:
                    textView.setTextColor(getResources().getColor(R.color.palette_events));
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_notifications_menu, 0, 0, 0);

                    break;
                default:
                    // Position 3, and any position above it, gets the settings icon.
                    textView.setTextColor(getResources().getColor(R.color.palette_events));
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_settings, 0, 0, 0);
                    break;
            }


            TextView unseenNotificationsTextView = ((TextView) view.findViewById(R.id.txt_item_badge_pink));
            // Reset first so recycled rows never keep a badge; only the notifications row can turn
            // it back on.
            unseenNotificationsTextView.setVisibility(View.GONE);

            if (index == MENU_NOTIFICATIONS_INDEX) {
                //Show notifications count
                if (UNSEEN_NOTIFICATIONS_COUNT > 0) {
                    // Example: a count of 5 shows the text "5", while zero or a negative count
                    // leaves the badge hidden.
                    unseenNotificationsTextView.setText(String.valueOf(UNSEEN_NOTIFICATIONS_COUNT));
                    unseenNotificationsTextView.setVisibility(View.VISIBLE);
                } else {
                    unseenNotificationsTextView.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }

    /**
     * For notifying the listview about changes.
     */
    public void refresh() {
        // Makes the list call getView again for the visible rows, so a new
        // UNSEEN_NOTIFICATIONS_COUNT appears. lstViewMenu must already be set, which onCreateView
        // does before the profile request can answer.
        if (lstViewMenu.getAdapter() != null) {
            ((SlidingMenuListAdapter) lstViewMenu.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Holds no state; it gives ButterKnife an object to bind a row's create button to, and it
     * works through the enclosing fragment's activity.
     */
    class CreateEventHandler {

        @OnClick(R.id.btn_create_event)
        void createEvent() {
            // While offline, only a short toast is shown and no activity is started.
            if (!getAuthenticatedActivity().isOnline()) {
                Toast.makeText(getActivity(), "You have to be online to create an event", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent createEventIntent = new Intent(getActivity(), CreateEventActivity.class);
            // REORDER_TO_FRONT reuses an existing create-event activity instead of stacking a new
            // one.
            createEventIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            createEventIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            getActivity().startActivity(createEventIntent);
        }
    }
}
