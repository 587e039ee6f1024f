/*
 * Shows one list of users or groups in one of five modes, read from the arguments that the static
 * factory methods build. onAttach prepares state for the mode, and onViewCreated creates the
 * adapter and calls loadUsers, which subscribes to the API or Facebook source and may add an
 * action footer; UsersSubscriber then replaces mFullUsers and mFilteredUsers. setFilter and reset
 * narrow or restore the shown rows through PeopleFilter, which reads mFullUsers off the main
 * thread, so several updates lock on the adapter. The host activity is cast to Callbacks when the
 * own-friends list loads empty, and to SelectionModeCallbacks in selection mode.
 */
package com.dalderel.letsapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.dalderel.letsapp.BaseAuthenticatedActivity;
import com.dalderel.letsapp.MyProfileActivity;
import com.dalderel.letsapp.PeoplePickerActivity;
import com.dalderel.letsapp.ProfileActivity;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.api.ObservableHelper;
import com.dalderel.letsapp.data.PeopleGroup;
import com.dalderel.letsapp.data.gson.AddPeopleToGroupRequest;
import com.dalderel.letsapp.data.gson.NewGroupRequestBody;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.social.facebook.FacebookController;
import com.dalderel.letsapp.social.facebook.FacebookFriendsController;
import com.dalderel.letsapp.util.ImageUtilities;
import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UsersListFragment extends ListFragment implements AbsListView.OnScrollListener, Searchable {

    private static final int REQ_ADD_TO_GROUP = 0xA4;

    /**
     * In selection mode a row tap toggles a checkmark through the host's SelectionModeCallbacks
     * instead of opening a profile.
     */
    public static UsersListFragment newMyFriendsInstance(boolean allowSelection) {

        UsersListFragment fragment = new UsersListFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, MODE_MY_FRIENDS);
        args.putBoolean(EXTRA_ALLOW_SELECTION, allowSelection);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A zero drawable id is left out of the arguments, so onAttach keeps the default bk_ic_friends
     * background.
     */
    public static UsersListFragment newMyGroupsInstance(int groupIconBackgroundDrawable, boolean allowSelection) {

        UsersListFragment fragment = new UsersListFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, MODE_GROUPS);
        args.putBoolean(EXTRA_ALLOW_SELECTION, allowSelection);

        if(groupIconBackgroundDrawable != 0) {
            args.putInt(EXTRA_GROUP_ICON_BACKGROUND, groupIconBackgroundDrawable);
        }

        fragment.setArguments(args);

        return fragment;
    }

    public static UsersListFragment newFacebookFriendsInstance() {

        UsersListFragment fragment = new UsersListFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, MODE_FACEBOOK_FRIENDS);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The group id travels as EXTRA_PARAM; loadUsers fetches that group's members, and the
     * add-people flow edits that same group.
     */
    public static UsersListFragment newGroupMembersInstance(String groupId) {
        UsersListFragment fragment = new UsersListFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, MODE_GROUP_MEMBERS);
        args.putString(EXTRA_PARAM, groupId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The user id goes in EXTRA_PARAM and is passed to getUserFriends.
     */
    public static UsersListFragment newUserFriendsInstance(String userId) {
        UsersListFragment fragment = new UsersListFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, MODE_USER_FRIENDS);
        args.putString(EXTRA_PARAM, userId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Implemented by the host activity and called when the user's own friend list loads empty.
     */
    public interface Callbacks {
        void goToFacebookFriends();
    }

    UsersListAdapter mUsersAdapter;
    View mFooterView;

    /**
     * Values for EXTRA_MODE; getMode falls back to MODE_MY_FRIENDS when no mode was set.
     */
    public static final int MODE_GROUPS = 251;
    public static final int MODE_FACEBOOK_FRIENDS = 252;
    public static final int MODE_GROUP_MEMBERS = 253;
    public static final int MODE_USER_FRIENDS = 254;
    public static final int MODE_MY_FRIENDS = 255;

    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_PARAM = "extra_ref";
    public static final String EXTRA_ALLOW_SELECTION = "extra_selection";

    public static final String EXTRA_GROUP_ICON_BACKGROUND = "extra_group_icon_bk";

    private int mGroupIconBackgroundDrawable = R.drawable.bk_ic_friends;

    private FacebookController mFacebook;
    private Observable<List<User>> mFacebookFriendsObservable;

    /**
     * mFullUsers holds every loaded row and mFilteredUsers the rows the adapter shows; after a
     * load or reset both point to the same list instance.
     */
    List<User> mFullUsers = new LinkedList<User>();
    List<User> mFilteredUsers = new LinkedList<User>();

    private String mCurrentFilter = null;

    /**
     * Current remote user search, kept so a newer filter can cancel it before its results append
     * to the list.
     */
    Subscription mSearchSubscription;

    /**
     * Implemented by the host activity in selection mode; toggleChecked returns the new checked
     * state, which the row's checkmark then shows.
     */
    public interface  SelectionModeCallbacks {
        boolean toggleChecked(User user);
        boolean isChecked(User user);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // The controller and observable must exist before onViewCreated, because loadUsers in
        // Facebook mode checks mFacebook's session and subscribes to this observable.
        if(getMode() == MODE_FACEBOOK_FRIENDS) {
            mFacebook = new FacebookController(getActivity(), null);

            // Each subscription loads the friend list over the network on the subscribing thread
            // and emits it as one list, or passes the failure to onError.
            mFacebookFriendsObservable = Observable.create(new Observable.OnSubscribe<List<User>>() {
                @Override
                public void call(Subscriber<? super List<User>> subscriber) {
                    /*
                    Get facebook members
                     */
                    FacebookFriendsController.GetFacebookFriends getFacebookFriendsRequest =
                            mFacebook.getFriendsController(getActivity()).
                                    new GetFacebookFriends();
                    try {
                        subscriber.onNext(Arrays.asList(getFacebookFriendsRequest.loadDataFromNetwork()));
                    } catch(Exception e) {
                        subscriber.onError(e);
                    }
                }
            });
        } else if(getMode() == MODE_GROUPS && getArguments() != null && getArguments().containsKey(EXTRA_GROUP_ICON_BACKGROUND)) {
            mGroupIconBackgroundDrawable = getArguments().getInt(EXTRA_GROUP_ICON_BACKGROUND);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        view.setId(R.id.users_fragment_container);

        if(getMode() == MODE_GROUP_MEMBERS) {
            view.setBackgroundResource(R.drawable.bk_neutral_gradient);
        }

        mUsersAdapter = new UsersListAdapter();

        // The list is hidden behind the progress spinner until UsersSubscriber or an error handler
        // shows it.
        setListShown(false);

        getListView().setDivider(new ColorDrawable(0xffDFDFDF));
        // One density-independent pixel: at density 2.0 the divider is 2 px high.
        getListView().setDividerHeight((int) (1 * getResources().getDisplayMetrics().density));

        // loadUsers may add a footer and runs before setListAdapter; on older platform releases
        // ListView only accepts footers added before its adapter is set.
        loadUsers();

        setListAdapter(mUsersAdapter);
    }

    public boolean allowsSelection() {
        // Defaults to false when there are no arguments or the flag is absent.
        return getArguments() != null && getArguments().getBoolean(EXTRA_ALLOW_SELECTION, false);
    }

    public int getMode() {
        // Without arguments or a mode, for example for a fragment built with its plain
        // constructor, this reads as MODE_MY_FRIENDS.
        return getArguments() != null ? getArguments().getInt(EXTRA_MODE, MODE_MY_FRIENDS) : MODE_MY_FRIENDS;
    }

    public String getParam() {
        // Returns "" without arguments, and null when the arguments lack EXTRA_PARAM.
        return getArguments() == null ? "" : getArguments().getString(EXTRA_PARAM);
    }

    /**
     * Each mode starts one subscription whose UsersSubscriber replaces both lists. When selection
     * is off, the group modes also add an action footer bound through ButterKnife. This method
     * runs again after members are added to a group.
     */
    private void loadUsers() {

        switch (getMode()) {
            case MODE_MY_FRIENDS: {
                ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().getMyFriends(), new UsersSubscriber());
                break;
            }
            case MODE_USER_FRIENDS: {
                ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().getUserFriends(getParam()), new UsersSubscriber());
                break;
            }
            case MODE_GROUPS: {
                // Groups are turned into FAKEGROUP rows by mMapGroupsToUserFunc, so they share the
                // person adapter.
                ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().getFriendGroups().
                        map(mMapGroupsToUserFunc), new UsersSubscriber());

                if(allowsSelection() == false) {
                    mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_new_group,
                            getListView(), false);

                    // Keeps a single footer when loadUsers runs again on the same ListView.
                    if (getListView().getFooterViewsCount() == 0) {
                        getListView().addFooterView(mFooterView);
                    }

                    AddGroupHandler handler = new AddGroupHandler();

                    // Binds the footer's flipper, name field and click targets to the handler,
                    // which then calls createGroup on this fragment.
                    ButterKnife.inject(handler, mFooterView);
                }

                break;
            }
            case MODE_FACEBOOK_FRIENDS: {
                // With no valid session, an empty list goes straight through UsersSubscriber.
                // setEmptyText runs after it, so this message replaces the one onNext sets.
                if(mFacebook.hasValidSession(getActivity()) == false) {
                    setListShown(true);
                    new UsersSubscriber().onNext(new LinkedList<User>());
                    setEmptyText("You're not connected to Facebook, please go to Settings to connect to your Facebook friends.");
                } else {
                    ObservableHelper.subscribe(this, mFacebookFriendsObservable, new UsersSubscriber());
                }
                break;
            }
            case MODE_GROUP_MEMBERS: {
                ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().getFriendGroup(getParam()).
                        map(new Func1<PeopleGroup, List<User>>() {
                            @Override
                            public List<User> call(PeopleGroup peopleGroup) {
                                // Only the member list is shown; the group's other fields are
                                // dropped.
                                return peopleGroup.members;
                            }
                        }), new UsersSubscriber());

                if(allowsSelection() == false) {
                    mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_add_people,
                            getListView(), false);

                    if (getListView().getFooterViewsCount() == 0) {
                        getListView().addFooterView(mFooterView);
                    }

                    AddPeopleToGroupHandler addFriendsToGroupHandler = new AddPeopleToGroupHandler();

                    // The footer's tap opens PeoplePickerActivity, whose result arrives in
                    // onActivityResult.
                    ButterKnife.inject(addFriendsToGroupHandler, mFooterView);
                }

                break;
            }
        }
    }

    /**
     * A null text always refilters and shows every user, while a text equal to the current filter
     * does nothing. The local filter runs first. Then, in my-friends browsing mode, a non-blank
     * text also starts a server search whose results FindUsersSubscriber appends. For example,
     * typing "an" then "ann" cancels the "an" search before the "ann" one starts.
     */
    @Override
    public void setFilter(String text) {

        if(text == null || text.equals(mCurrentFilter) == false) {
            if(mSearchSubscription != null) {
                // Cancels the earlier search so its results can't land after the new filter's.
                mSearchSubscription.unsubscribe();
            }

            // Hidden until PeopleFilter.publishResults shows the list again.
            setListShown(false);

            mCurrentFilter = text;
            mUsersAdapter.getFilter().filter(text);

            if(getMode() == MODE_MY_FRIENDS && allowsSelection() == false)
            {
                if (mCurrentFilter != null && (text.trim().length() > 0)) {
                    mSearchSubscription = AndroidObservable.bindFragment(this,
                            Api.with(getActivity()).postLogin().
                                    searchUsers(text))
                            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
                            .subscribe(new FindUsersSubscriber());
                }
            }

        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll state change closes the soft keyboard.
        BaseAuthenticatedActivity.hideSoftKeyboard(getActivity(), view);
    }

    /**
     * Drops the filter and shows mFullUsers again without running PeopleFilter; the lock keeps a
     * background filter pass from reading the lists mid-change.
     */
    @Override
    public void reset() {

        if(mUsersAdapter != null) {
            synchronized(mUsersAdapter) {
                mCurrentFilter = null;
                mFilteredUsers = mFullUsers;
                mUsersAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * A blank name only shows a toast. The request is sent only when the host is a
     * BaseAuthenticatedActivity, whose progress dialog NewGroupSubscriber later dismisses. The
     * request runs on a new thread, and its results come back on the main thread, bound to this
     * fragment.
     */
    private void createGroup(String groupName) {

        if(groupName.trim().length() == 0) {
            Toast.makeText(getActivity(), "Group name can't be empty" , Toast.LENGTH_SHORT).show();
        } else if(getActivity() instanceof BaseAuthenticatedActivity == true) {
            ((BaseAuthenticatedActivity)getActivity()).showProgressDialog("Creating Group", "Please wait");

            AndroidObservable.bindFragment(this,
                    Api.with(getActivity()).postLogin().addFriendGroup(new NewGroupRequestBody(groupName))).
                    observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread()).
                    subscribe(new NewGroupSubscriber());
        }
    }

    /**
     * The last group created here, also appended to mFullUsers as a FAKEGROUP row.
     */
    User mGroupToAddTo;

    /**
     * Case-insensitive substring match on the name, lowercased with Locale.ENGLISH so the result
     * doesn't depend on the device locale: "an" keeps both "Anna" and "Dan". A null query keeps
     * every user.
     */
    class PeopleFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            // performFiltering runs on the filter's worker thread, so it takes the adapter lock
            // while iterating mFullUsers.
            synchronized (mUsersAdapter) {
                FilterResults results = new FilterResults();
                List<User> filteredUsers = new LinkedList<User>();
                for (User person : mFullUsers) {
                    if (charSequence == null || person.name.toLowerCase(Locale.ENGLISH).contains(charSequence.toString().toLowerCase(Locale.ENGLISH))) {
                        filteredUsers.add(person);
                    }
                }

                results.values = filteredUsers;
                results.count = filteredUsers.size();
                return results;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

            synchronized(mUsersAdapter) {
                // Replaces the shown rows with the new filtered copy; mFullUsers is left as it
                // was.
                mFilteredUsers = (List<User>)filterResults.values;
                mUsersAdapter.notifyDataSetChanged();
                setListShown(true);
            }
        }

    }

    /**
     * Rows come from mFilteredUsers by position, with positions as ids, which are not stable.
     * Avatars loaded once are kept in mItemImageLruCache, keyed by URL.
     */
    class UsersListAdapter extends BaseAdapter implements Filterable {

        /**
         * With LruCache's default size of one per entry, this caps the cache at 50000 drawables.
         */
        LruCache<String, Drawable> mItemImageLruCache = new LruCache<String, Drawable>(50000);

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public Filter getFilter() {
            // Returns a new filter on each call, so each setFilter call gets its own PeopleFilter.
            return new PeopleFilter();
        }

        @Override
        public int getCount() {
            return mFilteredUsers.size();
        }

        @Override
        public User getItem(int position) {
            return mFilteredUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            // Group modes never report empty, so the list and its footer row stay visible instead
            // of the empty text, even with no rows.
            return getMode() != MODE_GROUP_MEMBERS && getMode() != MODE_GROUPS ? super.isEmpty() : false;
        }

        /**
         * A recycled row is reset before binding: the checkmark, click listener and invite button
         * are cleared, then set for the person at this position.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            final User person = getItem(position);

            if(view == null) {

                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_person, viewGroup, false);
            }

            final ImageView img = (ImageView) view.findViewById(R.id.img_person_photo);

            // In selection mode a tap toggles the person through the host and shows the returned
            // state on the checkmark.
            if(allowsSelection()) {

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.findViewById(R.id.img_checkmark).setSelected(((SelectionModeCallbacks)getActivity()).toggleChecked(person));
                    }
                });

                boolean checked = ((SelectionModeCallbacks)getActivity()).isChecked(person);

                view.findViewById(R.id.img_checkmark).setSelected(checked);

            } else {

                view.findViewById(R.id.img_checkmark).setVisibility(View.GONE);
                view.findViewById(R.id.img_checkmark).setSelected(false);
                // a recycled row drops the click and invite of the person it showed before
                view.setOnClickListener(null);
                view.findViewById(R.id.btn_user_invite).setVisibility(View.GONE);

                // Facebook rows open a profile only for people who use the app, and group rows
                // swap in the member list for that group.
                switch (getMode()) {
                    case MODE_FACEBOOK_FRIENDS: {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (Boolean.TRUE.equals(person.app_installed) && User.UserSource.FACEBOOK.equals(person.source)) {
                                    Intent userProfileActivity = new Intent(getActivity(), ProfileActivity.class);
                                    userProfileActivity.putExtra("user_id", person.id);
                                    userProfileActivity.putExtra("facebook", true);
                                    startActivity(userProfileActivity);
                                }
                            }
                        });
                        break;
                    }
                    case MODE_GROUPS: {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Replaces lyt_content with the group's members and adds the step
                                // to the back stack under the group name, so Back returns here.
                                getFragmentManager().
                                        beginTransaction().
                                        setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out, 0, 0).
                                        replace(R.id.lyt_content, newGroupMembersInstance(person.id))
                                        .addToBackStack(person.name).
                                        commit();
                            }
                        });
                        break;
                    }
                }

                // This runs after the mode switch, so a MATEEGY row ends up with this listener in
                // place of any set above.
                if (person.source == User.UserSource.MATEEGY) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The signed-in user's own row opens MyProfileActivity instead of a
                            // profile by id.
                            if (person.context != null && Boolean.TRUE.equals(person.context.is_self)) {
                                Intent myProfileActivity = new Intent(getActivity(), MyProfileActivity.class);
                                startActivity(myProfileActivity);
                            } else {
                                Intent userProfileActivity = new Intent(getActivity(), ProfileActivity.class);
                                userProfileActivity.putExtra("user_id", person.id);
                                startActivity(userProfileActivity);
                            }
                        }
                    });
                } else if (person.source == User.UserSource.FACEBOOK) {

                    // Facebook friends who already use the app get no invite button; the others
                    // get one that opens the request dialog.
                    if (Boolean.TRUE.equals(person.app_installed) == true) {
                        view.findViewById(R.id.btn_user_invite).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.btn_user_invite).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.btn_user_invite).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                inviteFacebookFriends(person);
                            }
                        });
                    }
                }
            }

            TextView nameTextView = (TextView)view.findViewById(R.id.txt_person_name);
            TextView detailTextView = (TextView)view.findViewById(R.id.txt_person_details);

            // Cleared so a recycled row doesn't keep the previous person's details.
            detailTextView.setText(null);

            nameTextView.setText(person.name);
            // The tag records which URL this ImageView should show; the Picasso callback compares
            // it in case the row has been recycled meanwhile.
            img.setTag(person.getAvatarPhotoUrl());

            // Views are recycled, so the image must always be reset for the current person
            if(person.getAvatarPhotoUrl() != null && img != null) {
                // A cached drawable is reused directly, skipping the network load and the
                // transformation.
                if(mItemImageLruCache.get(person.getAvatarPhotoUrl()) != null) {
                    img.setImageDrawable(mItemImageLruCache.get(person.getAvatarPhotoUrl()));
                } else {
                    // RGB_565 takes two bytes per pixel instead of ARGB_8888's four, and fit
                    // scales the image to the view's size.
                    RequestCreator picassoRequest = ImageUtilities.getPicasso(getActivity()).load(person.getAvatarPhotoUrl()).config(Bitmap.Config.RGB_565);
                    picassoRequest.noFade();
                    picassoRequest.fit();

                    picassoRequest.transform(new ImageUtilities.CircularTransformation(img));

                    picassoRequest.into(img, new Callback() {

                        @Override
                        public void onSuccess() {

                            // Caches the drawable only if the row still shows this person. For
                            // example, a row recycled from A to B before A's image arrives holds
                            // B's URL in its tag, so A's image isn't cached from it, and the row
                            // shows B's cached image or nothing.
                            if(img.getTag() != null && img.getTag().toString().equals(person.getAvatarPhotoUrl())) {
                                mItemImageLruCache.put(person.getAvatarPhotoUrl(), img.getDrawable());
                            } else if(img.getTag() != null && mItemImageLruCache.get(img.getTag().toString()) != null) {
                                img.setImageDrawable(mItemImageLruCache.get(img.getTag().toString()));
                            } else {
                                img.setImageDrawable(null);
                                img.setImageResource(0);
                            }
                        }

                        @Override
                        public void onError() {
                            img.setImageDrawable(null);
                        }
                    });

                }
            } else {
                img.setImageDrawable(null);
                img.setImageResource(0);
            }

            // Group rows always show the group icon on the configured background, replacing any
            // avatar set above; at density 1.5 the padding is 15 px.
            if(getMode() == MODE_GROUPS) {

                img.setBackgroundResource(mGroupIconBackgroundDrawable);
                int padding = (int) (10 * getResources().getDisplayMetrics().density);
                img.setPadding(padding, padding, padding, padding);
                img.setImageResource(R.drawable.ic_group);
            }

            return  view;
        }
    }

    /**
     * Opens the Facebook requests dialog with the active session, addressed to this one friend and
     * limited to people not using the app; a toast reports the outcome. A null friend does
     * nothing.
     */
    private void inviteFacebookFriends(User friend) {

        if(friend == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putString("filters", "app_non_users");
        params.putString("to", friend.id);

        WebDialog requestsDialog = (
                new WebDialog.RequestsDialogBuilder(getActivity(),
                        Session.getActiveSession(),
                        params))
                .setMessage("Inviting you to LetsApp")
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        // Any error is reported to the user as a cancellation.
                        if (error != null) {
                            Toast.makeText(getActivity(), "Facebook invitations have been cancelled.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "Facebook user has been invited to use the application", Toast.LENGTH_SHORT).show();
                        }
                    }

                })
                .build();
        requestsDialog.show();
    }

    /**
     * Drives the add-group footer, where flipper child 0 is the collapsed row and child 1 is the
     * name editor with OK and Cancel. The getDisplayedChild checks make each action do nothing in
     * the wrong state, so a repeated tap can't flip twice.
     */
    class AddGroupHandler {

        @InjectView(R.id.flpr)
        ViewAnimator mViewFlipper;
        @InjectView(R.id.edtxt_new_group_name)
        EditText mNewGroupNameEditText;

        @OnClick(R.id.btn_ok_add_group)
        void createGroup() {

            if(mViewFlipper.getDisplayedChild() == 1) {

                // A blank name is not sent, but the editor still closes.
                if(mNewGroupNameEditText.getText().toString().trim().length() > 0) {
                    UsersListFragment.this.createGroup(mNewGroupNameEditText.getText().toString());
                }

                mViewFlipper.showPrevious();

                mNewGroupNameEditText.clearFocus();
            }
        }

        @OnClick(R.id.btn_cancel_add_group)
        void cancelNewGroup() {

            if(mViewFlipper.getDisplayedChild() == 1) {
                mViewFlipper.showPrevious();

                mNewGroupNameEditText.clearFocus();
            }
        }

        @OnClick(R.id.lyt)
        void activateNewGroup() {

            if(mViewFlipper.getDisplayedChild() == 0) {

                mViewFlipper.showNext();

                mNewGroupNameEditText.requestFocus();
            }
        }
    }

    /**
     * Opens the people picker for adding members to this group; onActivityResult receives its
     * result.
     */
    class AddPeopleToGroupHandler {

        @OnClick(R.id.lyt)
        void addPeopleToGroup() {

            Intent addPeopleIntent = new Intent(getActivity(), PeoplePickerActivity.class);
            addPeopleIntent.putExtra("add_to_group", true);
            addPeopleIntent.putExtra(PeoplePickerActivity.EXTRA_MODE, PeoplePickerActivity.MODE_ADD_TO_GROUP);

            startActivityForResult(addPeopleIntent, 0);
        }
    }

    /**
     * Handles the create-group request; the casts rely on the host being a
     * BaseAuthenticatedActivity, which createGroup checked before sending.
     */
    public class NewGroupSubscriber extends Subscriber<PeopleGroup> {

        @Override
        public void onCompleted() {
            ((BaseAuthenticatedActivity)getActivity()).dismissProgressDialog();
        }

        @Override
        public void onError(Throwable e) {
            ((BaseAuthenticatedActivity)getActivity()).dismissProgressDialog();
            Toast.makeText(getActivity(), "There was an error creating the group, please try again", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNext(PeopleGroup newGroup) {

            // The new group becomes a FAKEGROUP row, like those from mMapGroupsToUserFunc. It
            // shows at once while mFilteredUsers is the same list as mFullUsers, as after a load
            // or reset.
            mGroupToAddTo = new User();
            mGroupToAddTo.name = newGroup.name;
            mGroupToAddTo.id = newGroup.id;
            mGroupToAddTo.source = User.UserSource.FAKEGROUP;
            synchronized (mUsersAdapter) {
                mFullUsers.add(mGroupToAddTo);
            }
            mUsersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles a full load: both lists point to the received list, so the shown rows are no longer
     * filtered.
     */
    public class UsersSubscriber extends Subscriber<List<User>>  {

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            // The list is shown again so the spinner doesn't stay up; the rows stay as they were.
            e.printStackTrace();
            setListShown(true);
        }

        @Override
        public void onNext(List<User> users) {

            mFullUsers = users;
            mFilteredUsers = users;

            mUsersAdapter.notifyDataSetChanged();
            setListShown(true);

            // An empty own-friends list sends the host to the Facebook friends view through
            // Callbacks; other modes keep ListFragment's empty text.
            if(users.size() == 0) {
                if(getMode() == MODE_FACEBOOK_FRIENDS) {
                    setEmptyText("None of your Facebook friends are using LetsApp.");
                } else if(getMode() == MODE_MY_FRIENDS) {
                    setEmptyText("Invite & add friends first. Choose from Facebook or type in the search.");
                    ((Callbacks) getActivity()).goToFacebookFriends();
                }
            }
        }
    }

    /**
     * On RESULT_OK, the users picked from the "selected" parcelable array are added to the group
     * in EXTRA_PARAM; an empty pick sends nothing. AddToGroupSubscriber reloads the members on
     * success.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(resultCode == Activity.RESULT_OK) {
            List<User> selectedUsers = Arrays.asList(
                    User.fromParcelableArray(data.getParcelableArrayExtra("selected")));

            if(selectedUsers.size() > 0) {

                setListShown(false);

                ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin()
                        .editFriendGroup(getParam(), new AddPeopleToGroupRequest(selectedUsers)),
                        new AddToGroupSubscriber());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used for adding friends to a group
     */
    public class AddToGroupSubscriber extends Subscriber<Void>  {

        @Override
        public void onCompleted() {
            setListShown(true);
        }

        @Override
        public void onError(Throwable e) {
            Crouton.showText(getActivity(), "There was an error adding people to group, please try again", Style.ALERT);
            setListShown(true);
        }

        @Override
        public void onNext(Void aVoid) {
            // Reloads the member list; the footer count check keeps a second footer from being
            // added.
            loadUsers();
        }
    }

    /**
     * Appends search results that are not already listed, marked as non-friends
     */
    public class FindUsersSubscriber extends Subscriber<List<User>>  {

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
        }

        /**
         * A result is appended only if the shown list doesn't already contain it by User.equals.
         * For example, if Ann and Bob are shown and the search returns Bob and Cara, only Cara is
         * added.
         */
        @Override
        public void onNext(List<User> users) {

            for(User user : users) {
                if(mFilteredUsers.contains(user) == false) {
                    user.context = new User.Context();
                    user.context.relation = "not_friend";

                    mFilteredUsers.add(user);
                }
            }

            mUsersAdapter.notifyDataSetChanged();
            setListShown(true);
        }
    }

    /**
     * Turns each group into a FAKEGROUP User with the group's id and name, storing members_count
     * in context.events_count; an empty group list gives an empty user list.
     */
    private static Func1<List<PeopleGroup>, List<User>> mMapGroupsToUserFunc = new Func1<List<PeopleGroup>, List<User>>() {
        @Override
        public List<User> call(List<PeopleGroup> peopleGroups) {
            List<User> persons = new LinkedList<User>();
            for(PeopleGroup group : peopleGroups) {
                User person = new User();
                person.id = group.id;
                person.name = group.name;
                person.source = User.UserSource.FAKEGROUP;
                person.context = new User.Context();
                person.context.events_count = group.members_count;
                persons.add(person);
            }

            return persons;
        }
    };
}
