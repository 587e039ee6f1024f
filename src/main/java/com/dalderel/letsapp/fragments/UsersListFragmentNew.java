/*
 * Shows people in an expandable list grouped into sections such as LetsApp friends, Facebook
 * friends, phone contacts, e-mail contacts and friend groups, with the sections chosen by a mode
 * stored in the fragment arguments. onAttach builds empty sections in mFullPeopleGroups for the
 * mode, and onViewCreated calls loadUsers, which fills them from API observables, a Facebook
 * friends request or background contact queries. Each result handler replaces one section's
 * members under the adapter lock and refreshes the list. The adapter reads mCurrentPeopleGroups,
 * which points at the full map, at a locally filtered copy built by PeopleFilter, or at a single
 * server search section. Depending on mode and person source, rows either toggle selection through
 * the host activity or open profiles, invites or group members, and a picker result adds the
 * chosen people to the group named in the arguments.
 */
package com.dalderel.letsapp.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.social.facebook.FacebookController;
import com.dalderel.letsapp.social.facebook.FacebookFriendsController;
import com.dalderel.letsapp.util.ImageUtilities;
import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.observables.AndroidObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

@SuppressWarnings("unchecked")
public class UsersListFragmentNew extends ExpandableListFragment implements AbsListView.OnScrollListener, Searchable {
	/**
	 * Carries a string parameter; the group members mode stores the group id here, and getParam
	 * reads it back.
	 */
	public static final String EXTRA_PARAM = "extra_ref";
	public static final String EXTRA_GROUP_ICON_BACKGROUND = "extra_group_icon_bk";
	public static final String EXTRA_ALLOW_SELECTION = "extra_selection";
	public static final String EXTRA_MODE = "mode";
	/**
	 * Read by getMode and compared with ==; the mode decides which sections onAttach creates and
	 * which sources loadUsers queries.
	 */
	public static final int MODE_ALL_MY_FRIENDS = 250;
	public static final int MODE_ALL_WITH_APP_INSTALLED = 248;
	public static final int MODE_MY_FRIENDS_AND_GROUPS = 249;
	public static final int MODE_CONTACTS = 245;
	public static final int MODE_EMAIL = 246;
	public static final int MODE_EMAIL_AND_CONTACTS = 247;
	public static final int MODE_GROUPS = 251;
	public static final int MODE_GROUP_MEMBERS = 253;

	private static final int REQ_ADD_TO_GROUP = 164;
	/**
	 * Keys into the section maps. Section order comes from the HashMap key-set order for these
	 * keys, not from the order in which the sections were put in.
	 */
	private static final Integer LIST_KEY_FILTERED = 7;
	private static final Integer LIST_KEY_EMAIL = 6;
	private static final Integer LIST_KEY_CONTACTS_OTHERS = 5;
	private static final Integer LIST_KEY_GROUPS = 4;
	private static final Integer LIST_KEY_CONTACTS = 3;
	private static final Integer LIST_KEY_FACEBOOK = 2;
	private static final Integer LIST_KEY_FRIENDS = 1;

	public interface Callbacks {
		public void goToFacebookFriends();
	}

	/**
	 * Click target bound by the view injector; opens the people picker in add-to-group mode. The
	 * result returns to onActivityResult with request code 0, and that method handles any OK
	 * result without looking at the code.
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
	 * The host activity owns the selection state. Whenever allowsSelection is true, getChildView
	 * casts getActivity() to this interface, so a host that does not implement it fails with
	 * ClassCastException on the first row.
	 */
	public interface SelectionModeCallbacks {
		public boolean toggleChecked(User user);

		public boolean isChecked(User u);
	}

	/**
	 * Turns each friend group into a pseudo-user with source FAKEGROUP so that groups can be shown
	 * as ordinary rows. The member count travels in context.events_count. Example: a group with 5
	 * members becomes a User with the group's id and name and events_count 5.
	 */
	private static Func1<List<PeopleGroup>, List<User>> sMapGroupsToUserFunc = new Func1<List<PeopleGroup>, List<User>>() {

		@Override
		public List<User> call(List<PeopleGroup> peopleGroups) {
			final List<User> users = new LinkedList<User>();
			for (PeopleGroup group : peopleGroups) {
				User person = new User();
				person.id = group.id;
				person.name = group.name;
				person.source = User.UserSource.FAKEGROUP;
				person.context = new User.Context();
				person.context.events_count = group.members_count;

				users.add(person);
			}
			return users;
		}
	};

	/**
	 * Each factory stores the mode and the selection flag in the arguments, so both survive
	 * fragment re-creation and are read back by getMode and allowsSelection.
	 */
	public static UsersListFragmentNew newAllMyFriendsInstance(boolean allowSelection) {
		final UsersListFragmentNew fragment = new UsersListFragmentNew();
		final Bundle args = new Bundle();
		args.putInt(EXTRA_MODE, MODE_ALL_MY_FRIENDS);
		args.putBoolean(EXTRA_ALLOW_SELECTION, allowSelection);
		fragment.setArguments(args);

		return fragment;
	}

	public static UsersListFragmentNew newMyFriendsAndGroupsInstance(boolean allowSelection) {
		final UsersListFragmentNew fragment = new UsersListFragmentNew();
		final Bundle args = new Bundle();
		args.putInt(EXTRA_MODE, MODE_MY_FRIENDS_AND_GROUPS);
		args.putBoolean(EXTRA_ALLOW_SELECTION, allowSelection);
		fragment.setArguments(args);

		return fragment;
	}

	public static UsersListFragmentNew newAllWithAppInstalledInstance(boolean allowSelection) {
		final UsersListFragmentNew fragment = new UsersListFragmentNew();
		final Bundle args = new Bundle();
		args.putInt(EXTRA_MODE, MODE_ALL_WITH_APP_INSTALLED);
		args.putBoolean(EXTRA_ALLOW_SELECTION, allowSelection);
		fragment.setArguments(args);

		return fragment;
	}

	public static UsersListFragmentNew newEmailandContactsInstance(boolean allowSelection) {
		final UsersListFragmentNew fragment = new UsersListFragmentNew();
		final Bundle args = new Bundle();
		args.putInt(EXTRA_MODE, MODE_EMAIL_AND_CONTACTS);
		args.putBoolean(EXTRA_ALLOW_SELECTION, allowSelection);
		fragment.setArguments(args);

		return fragment;
	}

	public static UsersListFragmentNew newEmailInstance(boolean allowSelection) {
		final UsersListFragmentNew fragment = new UsersListFragmentNew();
		final Bundle args = new Bundle();
		args.putInt(EXTRA_MODE, MODE_EMAIL);
		args.putBoolean(EXTRA_ALLOW_SELECTION, allowSelection);
		fragment.setArguments(args);

		return fragment;
	}

	public static UsersListFragmentNew newContactsInstance(boolean allowSelection) {
		final UsersListFragmentNew fragment = new UsersListFragmentNew();
		final Bundle args = new Bundle();
		args.putInt(EXTRA_MODE, MODE_CONTACTS);
		args.putBoolean(EXTRA_ALLOW_SELECTION, allowSelection);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Stores the group id as EXTRA_PARAM for getFriendGroup and editFriendGroup. No selection flag
	 * is set, so allowsSelection returns false for this instance.
	 */
	public static UsersListFragmentNew newGroupMembersInstance(String groupId) {
		final UsersListFragmentNew fragment = new UsersListFragmentNew();
		final Bundle args = new Bundle();
		args.putInt(EXTRA_MODE, MODE_GROUP_MEMBERS);
		args.putString(EXTRA_PARAM, groupId);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Set to an empty map by the adapter constructor; rows read checked state from the host
	 * activity instead.
	 */
	Map<String, User> mCheckedPeople;
	PeopleListAdapter mPeopleAdapter;
	/**
	 * mFullPeopleGroups holds every loaded section and is the map the loaders write to.
	 * mCurrentPeopleGroups is what the adapter shows; it may be the same map, a filtered copy or a
	 * search result map.
	 */
	Map<Integer, PeopleGroup> mFullPeopleGroups;
	Map<Integer, PeopleGroup> mCurrentPeopleGroups;
	View mFooterView;
	/**
	 * Kept so that onDestroy can cancel contact loads that are still running.
	 */
	LoadContactsTask contactsTask;
	LoadEmailContactsTask emailTask;
	private FacebookController mFacebook;
	private Observable<List<User>> mFacebookFriendsObservable;
	User mGroupToAddTo;
	/**
	 * The running server search; it is unsubscribed before a new filter is applied so that an
	 * older result cannot replace newer rows.
	 */
	Subscription mSearchSubscription;
	/**
	 * Background for the group icon in MODE_GROUPS; onAttach overrides it when the arguments carry
	 * EXTRA_GROUP_ICON_BACKGROUND.
	 */
	private int mGroupIconBackgroundDrawable = R.drawable.bk_ic_friends;

	/**
	 * The last applied filter text; setFilter compares the new text against it.
	 */
	private String mCurrentFilter = null;

	/**
	 * Both maps start empty and separate; onAttach makes them the same object in every mode except
	 * MODE_GROUPS.
	 */
	public UsersListFragmentNew() {
		mFullPeopleGroups = new HashMap<Integer, PeopleGroup>();
		mCurrentPeopleGroups = new HashMap<Integer, PeopleGroup>();
	}

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the contact tasks
		// do not touch the adapter after destroy.
		if (contactsTask != null)
			contactsTask.cancel(true);
		if (emailTask != null)
			emailTask.cancel(true);
		super.onDestroy();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only these two modes use Facebook, and loadUsers dereferences mFacebook only in these
		// same modes.
		if (getMode() == MODE_ALL_MY_FRIENDS || getMode() == MODE_ALL_WITH_APP_INSTALLED) {
			mFacebook = new FacebookController(getActivity(), null);
			// On subscribe, runs the Facebook request synchronously on the subscribing thread and
			// emits the friends array as one fixed-size list, or passes the exception to onError.
			mFacebookFriendsObservable = Observable.create(new Observable.OnSubscribe<List<User>>() {
				@Override
				public void call(Subscriber<? super List<User>> subscriber) {
					final FacebookFriendsController.GetFacebookFriends getFacebookFriendsRequest = mFacebook
							.getFriendsController(getActivity()).new GetFacebookFriends();
					try {
						subscriber.onNext(Arrays.asList(getFacebookFriendsRequest.loadDataFromNetwork()));
					} catch (Exception e) {
						subscriber.onError(e);
					}
				}
			});

		}

		// Each mode block creates the empty sections that its loaders fill later; a subscriber
		// writing to a section not created here would get a null group. originalName stays plain
		// for filtering, while name later gets a count suffix.
		if (getMode() == MODE_ALL_MY_FRIENDS) {
			mFullPeopleGroups.put(LIST_KEY_FRIENDS, new PeopleGroup());
			mFullPeopleGroups.get(LIST_KEY_FRIENDS).name = "LetsApp Friends";
			mFullPeopleGroups.get(LIST_KEY_FRIENDS).originalName = "LetsApp Friends";
			mFullPeopleGroups.get(LIST_KEY_FRIENDS).members = new ArrayList<User>();

			mFullPeopleGroups.put(LIST_KEY_FACEBOOK, new PeopleGroup());
			mFullPeopleGroups.get(LIST_KEY_FACEBOOK).name = "Facebook Friends";
			mFullPeopleGroups.get(LIST_KEY_FACEBOOK).originalName = "Facebook Friends";
			mFullPeopleGroups.get(LIST_KEY_FACEBOOK).members = new ArrayList<User>();

			mFullPeopleGroups.put(LIST_KEY_CONTACTS, new PeopleGroup());
			mFullPeopleGroups.get(LIST_KEY_CONTACTS).name = "Contacts";
			mFullPeopleGroups.get(LIST_KEY_CONTACTS).originalName = "Contacts";
			mFullPeopleGroups.get(LIST_KEY_CONTACTS).members = new ArrayList<User>();

			// From this point the adapter shows the full map directly, so loader updates appear at
			// once.
			mCurrentPeopleGroups = mFullPeopleGroups;
		}

		if (getMode() == MODE_MY_FRIENDS_AND_GROUPS) {
			mFullPeopleGroups.put(LIST_KEY_GROUPS, new PeopleGroup());
			mFullPeopleGroups.get(LIST_KEY_GROUPS).name = "Groups";
			mFullPeopleGroups.get(LIST_KEY_GROUPS).originalName = "Groups";
			mFullPeopleGroups.get(LIST_KEY_GROUPS).members = new ArrayList<User>();

			mFullPeopleGroups.put(LIST_KEY_FRIENDS, new PeopleGroup());
			mFullPeopleGroups.get(LIST_KEY_FRIENDS).name = "Friends";
			mFullPeopleGroups.get(LIST_KEY_FRIENDS).originalName = "Friends";
			mFullPeopleGroups.get(LIST_KEY_FRIENDS).members = new ArrayList<User>();

			mCurrentPeopleGroups = mFullPeopleGroups;
		}

		if (getMode() == MODE_ALL_WITH_APP_INSTALLED) {
			mFullPeopleGroups.put(LIST_KEY_GROUPS, new PeopleGroup());
			mFullPeopleGroups.get(LIST_KEY_GROUPS).name = "Groups";
			mFullPeopleGroups.get(LIST_KEY_GROUPS).originalName = "Groups";
			mFullPeopleGroups.get(LIST_KEY_GROUPS).members = new ArrayList<User>();

			mFullPeopleGroups.put(LIST_KEY_FRIENDS, new PeopleGroup());
			mFullPeopleGroups.get(LIST_KEY_FRIENDS).name = "LetsApp Friends";
			mFullPeopleGroups.get(LIST_KEY_FRIENDS).originalName = "LetsApp Friends";
			mFullPeopleGroups.get(LIST_KEY_FRIENDS).members = new ArrayList<User>();

			mFullPeopleGroups.put(LIST_KEY_FACEBOOK, new PeopleGroup());
			mFullPeopleGroups.get(LIST_KEY_FACEBOOK).name = "Facebook Friends";
			mFullPeopleGroups.get(LIST_KEY_FACEBOOK).originalName = "Facebook Friends";
			mFullPeopleGroups.get(LIST_KEY_FACEBOOK).members = new ArrayList<User>();

			mFullPeopleGroups.put(LIST_KEY_CONTACTS, new PeopleGroup());
			mFullPeopleGroups.get(LIST_KEY_CONTACTS).name = "Contacts";
			mFullPeopleGroups.get(LIST_KEY_CONTACTS).originalName = "Contacts";
			mFullPeopleGroups.get(LIST_KEY_CONTACTS).members = new ArrayList<User>();

			mCurrentPeopleGroups = mFullPeopleGroups;
		}

		if (getMode() == MODE_EMAIL_AND_CONTACTS) {
			mFullPeopleGroups.put(LIST_KEY_EMAIL, new PeopleGroup());
			mFullPeopleGroups.get(LIST_KEY_EMAIL).name = "E-mail";
			mFullPeopleGroups.get(LIST_KEY_EMAIL).originalName = "E-mail";
			mFullPeopleGroups.get(LIST_KEY_EMAIL).members = new ArrayList<User>();

			mFullPeopleGroups.put(LIST_KEY_CONTACTS_OTHERS, new PeopleGroup());
			mFullPeopleGroups.get(LIST_KEY_CONTACTS_OTHERS).name = "Contacts";
			mFullPeopleGroups.get(LIST_KEY_CONTACTS_OTHERS).originalName = "Contacts";
			mFullPeopleGroups.get(LIST_KEY_CONTACTS_OTHERS).members = new ArrayList<User>();

			mCurrentPeopleGroups = mFullPeopleGroups;
		}

		if (getMode() == MODE_EMAIL) {
			mFullPeopleGroups.put(LIST_KEY_EMAIL, new PeopleGroup());
			mFullPeopleGroups.get(LIST_KEY_EMAIL).name = "E-mail";
			mFullPeopleGroups.get(LIST_KEY_EMAIL).originalName = "E-mail";
			mFullPeopleGroups.get(LIST_KEY_EMAIL).members = new ArrayList<User>();

			mCurrentPeopleGroups = mFullPeopleGroups;
		}

		if (getMode() == MODE_CONTACTS) {
			mFullPeopleGroups.put(LIST_KEY_CONTACTS_OTHERS, new PeopleGroup());
			mFullPeopleGroups.get(LIST_KEY_CONTACTS_OTHERS).name = "Contacts";
			mFullPeopleGroups.get(LIST_KEY_CONTACTS_OTHERS).originalName = "Contacts";
			mFullPeopleGroups.get(LIST_KEY_CONTACTS_OTHERS).members = new ArrayList<User>();

			mCurrentPeopleGroups = mFullPeopleGroups;
		}
		if (getMode() == MODE_GROUP_MEMBERS) {
			mFullPeopleGroups.put(LIST_KEY_FRIENDS, new PeopleGroup());
			mFullPeopleGroups.get(LIST_KEY_FRIENDS).name = "LetsApp Friends";
			mFullPeopleGroups.get(LIST_KEY_FRIENDS).originalName = "LetsApp Friends";
			mFullPeopleGroups.get(LIST_KEY_FRIENDS).members = new ArrayList<User>();

			mCurrentPeopleGroups = mFullPeopleGroups;
		}
		// MODE_GROUPS creates no sections here, and loadUsers has no case for it; only the icon
		// background is configured.
		if (getMode() == MODE_GROUPS) {
			if (getArguments() != null && getArguments().containsKey(EXTRA_GROUP_ICON_BACKGROUND)) {
				mGroupIconBackgroundDrawable = getArguments().getInt(EXTRA_GROUP_ICON_BACKGROUND);
			}

		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setId(R.id.users_fragment_container);
		if (getMode() == MODE_GROUP_MEMBERS)
			view.setBackgroundResource(R.drawable.bk_neutral_gradient);
		mPeopleAdapter = new PeopleListAdapter();
		// The list stays hidden until a result handler or the filter calls setListShown(true).
		setListShown(false);

		getExpandableListView().setDivider(new ColorDrawable(0xffDFDFDF));
		// One density-independent pixel: at density 2.0 the divider is 2 px high.
		getExpandableListView().setDividerHeight((int) (1 * getResources().getDisplayMetrics().density));

		// Runs before setListAdapter, so it expands only the groups the list view reports at this
		// point.
		expandAllGroups();
		loadUsers();

		setListAdapter(mPeopleAdapter);
	}

	/**
	 * False when there are no arguments or the flag was never set, as with
	 * newGroupMembersInstance.
	 */
	public boolean allowsSelection() {
		return getArguments() != null && getArguments().getBoolean(EXTRA_ALLOW_SELECTION, false);
	}

	/**
	 * Falls back to MODE_ALL_MY_FRIENDS when the arguments or the key are missing.
	 */
	public int getMode() {
		return getArguments() != null ? getArguments().getInt(EXTRA_MODE, MODE_ALL_MY_FRIENDS) : MODE_ALL_MY_FRIENDS;
	}

	/**
	 * Empty string without arguments; null when the arguments lack EXTRA_PARAM.
	 */
	public String getParam() {
		return getArguments() == null ? "" : getArguments().getString(EXTRA_PARAM);
	}

	// helpers
	// ////////////////////////////////////////////////////////////////////////
	private void loadUsers() {
		// Starts every load for the mode at once. Each source fills its own section and reveals
		// the list when it arrives, so the list appears as soon as the first source answers.
		// MODE_GROUPS matches no case and loads nothing.
		switch (getMode()) {
		case MODE_CONTACTS:
			contactsTask = new LoadContactsTask();
			contactsTask.execute();
			break;
		case MODE_EMAIL:
			emailTask = new LoadEmailContactsTask();
			emailTask.execute();
			break;
		case MODE_EMAIL_AND_CONTACTS:
			contactsTask = new LoadContactsTask();
			contactsTask.execute();
			emailTask = new LoadEmailContactsTask();
			emailTask.execute();
			break;
		case MODE_ALL_WITH_APP_INSTALLED:
			// Facebook friends are requested only with a valid session; without one the Facebook
			// section stays empty.
			if (mFacebook.hasValidSession(getActivity())) {
				ObservableHelper.subscribe(this, mFacebookFriendsObservable, new FacebookFriendsSubscriber());
			}
			ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().getMyFriends(),
					new LetsAppFriendsSubscriber());
			ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().getMyContactFriends(),
					new ContactsSubscriber());
			// Groups arrive as PeopleGroup objects and are mapped to pseudo-users so they fit the
			// same row layout.
			ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().getFriendGroups()
					.map(sMapGroupsToUserFunc), new GroupSubscriber());
			break;
		case MODE_MY_FRIENDS_AND_GROUPS:
			ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().getMyFriends(),
					new LetsAppFriendsSubscriber());
			ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().getFriendGroups()
					.map(sMapGroupsToUserFunc), new GroupSubscriber());
			break;
		case MODE_ALL_MY_FRIENDS:
			if (mFacebook.hasValidSession(getActivity())) {
				ObservableHelper.subscribe(this, mFacebookFriendsObservable, new FacebookFriendsSubscriber());
			}
			ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().getMyFriends(),
					new LetsAppFriendsSubscriber());
			ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().getMyContactFriends(),
					new ContactsSubscriber());
			break;
		case MODE_GROUP_MEMBERS:
			// Loads one group by the id from the arguments and shows its members in the LetsApp
			// friends section created for this mode.
			ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin().getFriendGroup(getParam())
					.map(new Func1<PeopleGroup, List<User>>() {
						@Override
						public List<User> call(PeopleGroup peopleGroup) {
							return peopleGroup.members;
						}
					}), new LetsAppFriendsSubscriber());
			break;
		}
	}

	@Override
	public void setFilter(String filter) {
		if (filter != null && filter.equals(mCurrentFilter)) {
			mCurrentPeopleGroups = mFullPeopleGroups;
			mPeopleAdapter.notifyDataSetChanged();
		} else {
			if (mSearchSubscription != null) {
				mSearchSubscription.unsubscribe();
			}
			setListShown(false);
			mCurrentFilter = filter;
			// Only the unselectable all-friends mode with non-blank text searches the server, and
			// it first empties the visible sections so old rows vanish during the search. Every
			// other case filters the loaded sections locally through PeopleFilter.
			if (getMode() == MODE_ALL_MY_FRIENDS && !allowsSelection() && mCurrentFilter != null && mCurrentFilter.trim().length() > 0) {
				mCurrentPeopleGroups = new HashMap<Integer, PeopleGroup>();
				mPeopleAdapter.notifyDataSetChanged();
				// Runs the request on a new thread, delivers results on the main thread, and binds
				// delivery to this fragment.
				mSearchSubscription = AndroidObservable.bindFragment(this, Api.with(getActivity()).postLogin().searchUsers(filter)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.newThread())
						.subscribe(new FindUsersSubscriber());
			} else {
				mPeopleAdapter.getFilter().filter(filter);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any change of scroll state hides the soft keyboard.
		BaseAuthenticatedActivity.hideSoftKeyboard(getActivity(), view);
	}

	@Override
	public void reset() {
		// Locks on the adapter like the loaders and the filter, so this map swap does not
		// interleave with their updates.
		if (mPeopleAdapter != null) {
			synchronized (mPeopleAdapter) {
				mCurrentFilter = null;
				mCurrentPeopleGroups = mFullPeopleGroups;
				mPeopleAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Opens Facebook's request dialog addressed to this friend and limited to people without the
	 * app; a toast reports whether it completed or ended with an error. A null friend does
	 * nothing.
	 */
	private void inviteFacebookFriends(User facebookFriend) {
		if (facebookFriend != null) {
			final Bundle params = new Bundle();
			params.putString("filters", "app_non_users");
			params.putString("to", facebookFriend.id);

			final WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getActivity(),
					Session.getActiveSession(), params)).setMessage("Inviting you to LetsApp")
					.setOnCompleteListener(new WebDialog.OnCompleteListener() {

						@Override
						public void onComplete(Bundle values, FacebookException error) {
							if (error != null) {
								Toast.makeText(getActivity(), "Facebook invitations have been cancelled.",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(), "Facebook user has been invited to use the application",
										Toast.LENGTH_SHORT).show();
							}

						}
					}).build();

			requestsDialog.show();
		}

	}

	private void expandAllGroups() {
		for (int i = 0; i < getExpandableListView().getCount(); i++) {
			if (!getExpandableListView().isGroupExpanded(i))
				getExpandableListView().expandGroup(i);
		}
	}

	/**
	 * Adapter over mCurrentPeopleGroups: each map entry is a header and its people are the
	 * children. Every read goes through getGroup, so swapping the map and calling
	 * notifyDataSetChanged is enough to change what is shown.
	 */
	class PeopleListAdapter extends BaseExpandableListAdapter implements Filterable {
		PeopleFilter peopleFilter;

		LruCache<String, Drawable> mNotificationImageLruCache;
		LruCache<String, Drawable> mItemImageLruCache;

		public PeopleListAdapter() {
			mCheckedPeople = new HashMap<String, User>();
			// LruCache without a sizeOf override counts entries, so each cache holds up to 50000
			// drawables, keyed by avatar URL.
			mNotificationImageLruCache = new LruCache<String, Drawable>(50000);
			mItemImageLruCache = new LruCache<String, Drawable>(50000);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getGroup(groupPosition).getPeople().get(childPosition);

		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are hash codes and hasStableIds is false, so the list does not rely on them
			// across data changes.
			return getGroup(groupPosition).getPeople().get(childPosition).hashCode();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// Rows are recycled, so the steps below reset anything a previous person left on the
			// view: listeners, checkmark, invite button, detail text and image.
			final User person = getGroup(groupPosition).getPeople().get(childPosition);
			View view = convertView;

			// on the first instance the view is inflated. after that, we reuse
			// it.
			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				view = inflater.inflate(R.layout.list_item_person, parent, false);
			}

			final ImageView img = (ImageView) view.findViewById(R.id.img_person_photo);
			// In selection mode a tap toggles the person in the host's selection and shows the
			// state the host returns; the checkmark is then synced with the host, because a
			// recycled row may show an earlier person's state.
			if (allowsSelection()) {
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
				// is an inner show profile link
				switch (getMode()) {
				case MODE_ALL_MY_FRIENDS:
					// LetsApp users open the user's own profile when context.is_self is true, and
					// otherwise ProfileActivity with user_id. Facebook rows open a profile only
					// when the app is installed.
					if (person.source == User.UserSource.MATEEGY) {
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (person.context != null && Boolean.TRUE.equals(person.context.is_self)) {
									final Intent myProfileActivity = new Intent(getActivity(), MyProfileActivity.class);

									startActivity(myProfileActivity);

								} else {

									final Intent userProfileActivity = new Intent(getActivity(), ProfileActivity.class);
									userProfileActivity.putExtra("user_id", person.id);

									startActivity(userProfileActivity);

								}
							}
						});
					} else if (person.source == User.UserSource.FACEBOOK) {
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								if (Boolean.TRUE.equals(person.app_installed) && User.UserSource.FACEBOOK.equals(person.source)) {
									final Intent userProfileActivity = new Intent(getActivity(), ProfileActivity.class);
									userProfileActivity.putExtra("user_id", person.id);
									userProfileActivity.putExtra("facebook", true);
									startActivity(userProfileActivity);
								}

							}
						});
					}
					break;
				case MODE_ALL_WITH_APP_INSTALLED:
					break;
				case MODE_CONTACTS:
					break;
				case MODE_EMAIL:
					break;
				case MODE_EMAIL_AND_CONTACTS:
					break;
				// Replaces the content area with a member list for the tapped row, using person.id
				// as the group id, and pushes it on the back stack under the person's name. The
				// source checks below replace this listener only for MATEEGY rows.
				case MODE_GROUPS:
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UsersListFragmentNew userListFragmentNew = UsersListFragmentNew
									.newGroupMembersInstance(person.id);
							getFragmentManager()
									.beginTransaction()
									.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out, 0, 0)
									.replace(R.id.lyt_content, userListFragmentNew).addToBackStack(person.name).commit();

						}
					});

					break;
				case MODE_GROUP_MEMBERS:
					break;
				}

				// Runs after the mode switch in every mode, so each LetsApp user row ends with the
				// profile listener whatever the switch set, and Facebook rows without the app show
				// an invite button.
				if (person.source == User.UserSource.MATEEGY) {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (person.context != null && Boolean.TRUE.equals(person.context.is_self)) {
								final Intent myProfileActivity = new Intent(getActivity(), MyProfileActivity.class);

								startActivity(myProfileActivity);

							} else {

								final Intent userProfileActivity = new Intent(getActivity(), ProfileActivity.class);
								userProfileActivity.putExtra("user_id", person.id);

								startActivity(userProfileActivity);

							}
						}
					});
				} else if (person.source == User.UserSource.FACEBOOK) {
					if (Boolean.TRUE.equals(person.app_installed)) {
						view.findViewById(R.id.btn_user_invite).setVisibility(View.GONE);

					} else {
						view.findViewById(R.id.btn_user_invite).setVisibility(View.VISIBLE);

						view.findViewById(R.id.btn_user_invite).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								inviteFacebookFriends(person);
							}
						});
					}

				}

			}

			final TextView nameTextView = (TextView) view.findViewById(R.id.txt_person_name);
			final TextView detailTextView = (TextView) view.findViewById(R.id.txt_person_details);
			// Cleared first so that a recycled row does not keep the previous person's phone
			// number or e-mail.
			detailTextView.setText(null);

			nameTextView.setText(person.name);

			// The detail line depends on mode and source: the phone number for contacts and the
			// e-mail address for e-mail entries; MODE_EMAIL_AND_CONTACTS shows either one.
			switch (getMode()) {
			case MODE_ALL_MY_FRIENDS:
				if (person.source == User.UserSource.CONTACT) {
					detailTextView.setText(person.phone_number);
					detailTextView.setVisibility(View.VISIBLE);
				}
				break;
			case MODE_ALL_WITH_APP_INSTALLED:
				if (person.source == User.UserSource.CONTACT) {
					detailTextView.setText(person.phone_number);
					detailTextView.setVisibility(View.VISIBLE);
				}
				break;
			case MODE_CONTACTS:
				if (person.source == User.UserSource.CONTACT) {
					detailTextView.setText(person.phone_number);
					detailTextView.setVisibility(View.VISIBLE);
				}
				break;
			case MODE_EMAIL:
				if (person.source == User.UserSource.EMAIL) {
					detailTextView.setText(person.email);
					detailTextView.setVisibility(View.VISIBLE);
				}
				break;
			case MODE_EMAIL_AND_CONTACTS:
				if (person.source == User.UserSource.CONTACT) {
					detailTextView.setText(person.phone_number);
					detailTextView.setVisibility(View.VISIBLE);
				}
				if (person.source == User.UserSource.EMAIL) {
					detailTextView.setText(person.email);
					detailTextView.setVisibility(View.VISIBLE);
				}
				break;
			}
			// The tag records which avatar URL this ImageView should show now; the Picasso
			// callback checks it because the row may be reused before the download ends.
			img.setTag(person.getAvatarPhotoUrl());
			if (person.getAvatarPhotoUrl() == null || img == null) {
				img.setImageDrawable(null);
				img.setImageResource(0);
			} else if (mItemImageLruCache.get(person.getAvatarPhotoUrl()) != null) {
				img.setImageDrawable(mItemImageLruCache.get(person.getAvatarPhotoUrl()));
			} else {
				// RGB_565 uses 2 bytes per pixel instead of 4; fit sizes the image to the view,
				// and ImageUtilities supplies the transformation.
				RequestCreator picassoRequest = ImageUtilities.getPicasso(getActivity()).load(person.getAvatarPhotoUrl())
						.config(Bitmap.Config.RGB_565);
				picassoRequest.noFade();

				 picassoRequest.fit();
				 picassoRequest.transform(new ImageUtilities.CircularTransformation(img));
				picassoRequest.into(img, new Callback() {

					@Override
					public void onError() {
						// A failed download leaves the image blank.
						img.setImageDrawable(null);
					}

					@Override
					public void onSuccess() {
						// the view may have been recycled for another person while loading
						if (img.getTag() != null && img.getTag().toString().equals(person.getAvatarPhotoUrl())) {
							// A matching tag means the row still belongs to this person, so the
							// loaded drawable is cached by URL. Otherwise the row now shows
							// someone else and gets that person's cached drawable, or is cleared
							// if there is none.
							mItemImageLruCache.put(person.getAvatarPhotoUrl(), img.getDrawable());
						} else if (img.getTag() == null
								|| mItemImageLruCache.get(img.getTag().toString()) == null) {
							img.setImageDrawable(null);
							img.setImageResource(0);
						} else {
							img.setImageDrawable(mItemImageLruCache.get(img.getTag().toString()));
						}

					}

				});

			}
			// Group mode replaces the avatar with a padded group icon on the configured
			// background; 10 dp of padding is 20 px at density 2.0.
			if (getMode() == MODE_GROUPS) {
				img.setBackgroundResource(mGroupIconBackgroundDrawable);
				int padding = (int) (10 * getResources().getDisplayMetrics().density);
				img.setPadding(padding, padding, padding, padding);
				img.setImageResource(R.drawable.ic_group);
			}

			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return getGroup(groupPosition).getPeople().size();
		}

		@Override
		public PeopleGroup getGroup(int groupPosition) {
			// Maps the position to a key through keySet().toArray(), so position 0 is the first
			// key the map's iteration yields.
			return mCurrentPeopleGroups.get(mCurrentPeopleGroups.keySet().toArray()[groupPosition]);
		}

		@Override
		public int getGroupCount() {
			return mCurrentPeopleGroups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return getGroup(groupPosition).hashCode();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			PeopleGroup peopleGroup = getGroup(groupPosition);
			View rowView = convertView;

			if (convertView == null) {
				rowView = LayoutInflater.from(getActivity()).inflate(R.layout.list_header_people, parent, false);
			}

			((TextView) rowView.findViewById(R.id.txt_item_title)).setText(getGroup(groupPosition).name);

			return rowView;
		}

		@Override
		public Filter getFilter() {
			// Returns a fresh filter on each call; Filter runs performFiltering on a worker thread
			// and publishResults on the UI thread.
			return new PeopleFilter();
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	class PeopleFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Holds the adapter lock because this runs on the filter's worker thread while
			// subscribers may replace members. It builds a new map with one copy per full section,
			// so filtering leaves mFullPeopleGroups unchanged.
			synchronized (mPeopleAdapter) {
				FilterResults results = new FilterResults();
				HashMap<Integer, PeopleGroup> filteredPeopleGroups = new HashMap<Integer, PeopleGroup>();

				for (Map.Entry<Integer, PeopleGroup> group : mFullPeopleGroups.entrySet()) {
					PeopleGroup newPeopleGroup = new PeopleGroup();
					List<User> matching = new ArrayList<User>();
					newPeopleGroup.originalName = group.getValue().originalName;
					newPeopleGroup.members = new ArrayList<User>();
					filteredPeopleGroups.put(group.getKey(), newPeopleGroup);
					for (User person : group.getValue().members) {
						// Case-insensitive substring match on the name using the English locale; a
						// null constraint keeps everyone. Example: "an" matches "Dana" and "ANDY".
						if (constraint == null || person.name.toLowerCase(Locale.ENGLISH).contains(constraint.toString().toLowerCase(Locale.ENGLISH))) {
							matching.add(person);
						}
					}
					newPeopleGroup.members = matching;
					// The filtered header has no space before the count, for example
					// "Contacts(2)", while the loaders write "Contacts (5)".
					newPeopleGroup.name = newPeopleGroup.originalName + "(" + newPeopleGroup.members.size() + ")";
					newPeopleGroup.setPeople(matching);
				}
				for (Map.Entry<Integer, PeopleGroup> group : filteredPeopleGroups.entrySet()) {
					for (User user : group.getValue().members) {
					}
				}
				// The count is the number of sections, not the number of people.
				results.values = filteredPeopleGroups;
				results.count = filteredPeopleGroups.size();
				return results;
			}
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			synchronized (mPeopleAdapter) {
				// The adapter now shows the filtered copy. Later loader updates go to the full map
				// and appear only after reset or after repeating the same filter.
				mCurrentPeopleGroups = (HashMap<Integer, PeopleGroup>) results.values;
				mPeopleAdapter.notifyDataSetChanged();
				setListShown(true);

			}

		}
	}

	public class FacebookFriendsSubscriber extends Subscriber<List<User>> {

		@Override
		public void onCompleted() {

		}

		@Override
		public void onError(Throwable e) {
			e.printStackTrace();
			setListShown(true);
		}

		@Override
		public void onNext(List<User> list) {
			// Copied into a LinkedList because the emitted list comes from Arrays.asList, which is
			// fixed-size, and the removal below needs a resizable list.
			final List<User> users = new LinkedList<User>(list);

			synchronized (mPeopleAdapter) {
				// drop Facebook friends that are already LetsApp friends
				if (mFullPeopleGroups.containsKey(LIST_KEY_FRIENDS) && users != null) {
					List<User> letsappfriends = mFullPeopleGroups.get(LIST_KEY_FRIENDS).members;
					for (User user : letsappfriends) {
						// A LetsApp friend matches when its first network is facebook and its
						// identifier equals the Facebook user's id. After a removal, i-- revisits
						// the index that the next element moved into. Example: with [A,B,C] and B
						// matching at index 1, B is removed, i drops to 0 and then steps to 1,
						// which now holds C. Only LetsApp friends already loaded take part in the
						// comparison.
						for (int i = 0; i < users.size(); i++) {
							User currFacebookUser = users.get(i);
							if (user.networks != null && user.networks.length != 0
									&& user.networks[0].provider.equals("facebook")
									&& user.networks[0].identifier.equals(currFacebookUser.id)) {
								users.remove(i);
								i--;
							}
						}
					}
				}
				// The Facebook section exists here because onAttach creates it in both modes that
				// subscribe this handler.
				mFullPeopleGroups.get(LIST_KEY_FACEBOOK).members = users;
				mFullPeopleGroups.get(LIST_KEY_FACEBOOK).name = "Facebook Friends ("
						+ mFullPeopleGroups.get(LIST_KEY_FACEBOOK).members.size() + ")";

				mPeopleAdapter.notifyDataSetChanged();
				setListShown(true);
			}

		}

	}

	/**
	 * Used both for friends lists and for group members; it writes to LIST_KEY_FRIENDS, which
	 * onAttach creates in every mode that subscribes it. Example: 12 users give the header
	 * "LetsApp Friends (12)".
	 */
	public class LetsAppFriendsSubscriber extends Subscriber<List<User>> {

		@Override
		public void onCompleted() {

		}

		@Override
		public void onError(Throwable e) {
			// Errors are only logged, and the list is revealed so that loading does not appear to
			// continue.
			e.printStackTrace();
			setListShown(true);
		}

		@Override
		public void onNext(List<User> users) {
			synchronized (mPeopleAdapter) {
				mFullPeopleGroups.get(LIST_KEY_FRIENDS).members = users;
				mFullPeopleGroups.get(LIST_KEY_FRIENDS).name = "LetsApp Friends ("
						+ mFullPeopleGroups.get(LIST_KEY_FRIENDS).members.size() + ")";
				mPeopleAdapter.notifyDataSetChanged();
				setListShown(true);
			}
		}

	}

	/**
	 * Contact friends from the server go to LIST_KEY_CONTACTS, which is separate from the device
	 * contacts in LIST_KEY_CONTACTS_OTHERS.
	 */
	public class ContactsSubscriber extends Subscriber<List<User>> {

		@Override
		public void onCompleted() {

		}

		@Override
		public void onError(Throwable e) {
			e.printStackTrace();
			setListShown(true);
		}

		@Override
		public void onNext(List<User> users) {
			synchronized (mPeopleAdapter) {
				mFullPeopleGroups.get(LIST_KEY_CONTACTS).members = users;
				mFullPeopleGroups.get(LIST_KEY_CONTACTS).name = "Contacts ("
						+ mFullPeopleGroups.get(LIST_KEY_CONTACTS).members.size() + ")";
				mPeopleAdapter.notifyDataSetChanged();
				setListShown(true);
			}

		}

	}

	/**
	 * Replaces the visible sections with a single search section under LIST_KEY_FILTERED.
	 * mFullPeopleGroups is untouched, so reset or repeating the filter brings the loaded sections
	 * back.
	 */
	public class FindUsersSubscriber extends Subscriber<List<User>> {

		@Override
		public void onCompleted() {

		}

		@Override
		public void onError(Throwable e) {
			e.printStackTrace();
			setListShown(true);
		}

		@Override
		public void onNext(List<User> users) {
			synchronized (mPeopleAdapter) {
				mCurrentPeopleGroups = new HashMap<Integer, PeopleGroup>();
				mCurrentPeopleGroups.put(LIST_KEY_FILTERED, new PeopleGroup());
				mCurrentPeopleGroups.get(LIST_KEY_FILTERED).name = "Search LetsApp Network";
				mCurrentPeopleGroups.get(LIST_KEY_FILTERED).originalName = "Search LetsApp Network";
				mCurrentPeopleGroups.get(LIST_KEY_FILTERED).members = new ArrayList<User>();
				mCurrentPeopleGroups.get(LIST_KEY_FILTERED).members = users;
				mCurrentPeopleGroups.get(LIST_KEY_FILTERED).name = "Search LetsApp Network ("
						+ mCurrentPeopleGroups.get(LIST_KEY_FILTERED).members.size() + ")";
				mPeopleAdapter.notifyDataSetChanged();
				setListShown(true);
			}
		}

	}

	/**
	 * Fills LIST_KEY_GROUPS, which onAttach creates in the two modes that subscribe this handler.
	 */
	public class GroupSubscriber extends Subscriber<List<User>> {

		@Override
		public void onCompleted() {

		}

		@Override
		public void onError(Throwable e) {
			e.printStackTrace();
			setListShown(true);
		}

		@Override
		public void onNext(List<User> users) {
			synchronized (mPeopleAdapter) {
				mFullPeopleGroups.get(LIST_KEY_GROUPS).members = users;
				mFullPeopleGroups.get(LIST_KEY_GROUPS).name = "Groups ("
						+ mFullPeopleGroups.get(LIST_KEY_GROUPS).members.size() + ")";
				mPeopleAdapter.notifyDataSetChanged();
				setListShown(true);
			}
		}

	}

	/**
	 * Reads device contacts on a background thread and publishes them on the UI thread into
	 * LIST_KEY_CONTACTS_OTHERS. A failure is logged and the initial empty list is kept, so the
	 * header reads "Contacts (0)".
	 */
	public class LoadContactsTask extends AsyncTask<Void, Void, Void> {
		List<User> users = new LinkedList<User>();

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				users = loadContacts();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			synchronized (mPeopleAdapter) {
				mFullPeopleGroups.get(LIST_KEY_CONTACTS_OTHERS).members = users;
				mFullPeopleGroups.get(LIST_KEY_CONTACTS_OTHERS).name = "Contacts ("
						+ mFullPeopleGroups.get(LIST_KEY_CONTACTS_OTHERS).members.size() + ")";
				mPeopleAdapter.notifyDataSetChanged();
				setListShown(true);
			}
		}
	}

	/**
	 * Reads e-mail entries on a background thread and publishes them into LIST_KEY_EMAIL; on
	 * failure the empty list gives the header "Email (0)".
	 */
	public class LoadEmailContactsTask extends AsyncTask<Void, Void, Void> {
		List<User> users = new LinkedList<User>();

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				users = loadEmailContacts();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			synchronized (mPeopleAdapter) {
				mFullPeopleGroups.get(LIST_KEY_EMAIL).members = users;
				mFullPeopleGroups.get(LIST_KEY_EMAIL).name = "Email ("
						+ mFullPeopleGroups.get(LIST_KEY_EMAIL).members.size() + ")";
				mPeopleAdapter.notifyDataSetChanged();
				setListShown(true);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			// Reads any OK result as picker output, whatever the request code; the "selected"
			// parcelables are turned back into users.
			final Parcelable[] people = intent.getParcelableArrayExtra("selected");
			final List<User> users = Arrays.asList(User.fromParcelableArray(people));
			// An empty selection sends nothing. Otherwise the list is hidden while the users are
			// added to the group whose id getParam returns.
			if (users.size() > 0) {
				setListShown(false);
				ObservableHelper.subscribe(this, Api.with(getActivity()).postLogin()
						.editFriendGroup(getParam(), new AddPeopleToGroupRequest(users)), new AddToGroupSubscriber());
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * On success onNext reloads the sections so that new members appear; errors show an alert
	 * crouton. In both cases the list is revealed again.
	 */
	public class AddToGroupSubscriber extends Subscriber<Void> {

		@Override
		public void onCompleted() {
			setListShown(true);

		}

		@Override
		public void onError(Throwable e) {
			Crouton.showText(getActivity(), "There was an error adding people to group, please try again",
					Style.ALERT);
			setListShown(true);

		}

		@Override
		public void onNext(Void unused) {
			loadUsers();
		}

	}

	/**
	 * Queries all contacts, then queries the phone rows of each contact that has a number,
	 * producing one User per number. The id counts entries, so the third number added gets
	 * "contact_2", while uid keeps the contact row id shared by all of that contact's numbers. An
	 * empty contacts table returns an empty list.
	 */
	public LinkedList<User> loadContacts() throws Exception {
		final LinkedList<User> contacts = new LinkedList<User>();
		ContentResolver cr = getActivity().getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (cur.getCount() > 0) {

			while (cur.moveToNext()) {
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				// HAS_PHONE_NUMBER is read as a string and parsed as an int; contacts without a
				// number are skipped.
				if (Integer
						.parseInt(cur
								.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
					while (pCur.moveToNext()) {
						String phoneNo = pCur
								.getString(pCur
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						final User contact = new User();
						contact.uid = id;
						contact.id = "contact_" + contacts.size();
						contact.source = User.UserSource.CONTACT;
						contact.name = name;
						contact.phone_number = phoneNo;

						contacts.add(contact);

					}
					pCur.close();
				}
			}
		}
		return contacts;
	}

	/**
	 * Produces one User per e-mail row, named from the row's display name, with ids numbered in
	 * the same way as loadContacts: "contact_0", "contact_1" and so on.
	 */
	public LinkedList<User> loadEmailContacts() throws Exception {
		final LinkedList<User> contacts = new LinkedList<User>();
		ContentResolver cr = getActivity().getContentResolver();
		Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID, null, null);
		
		while (emailCur.moveToNext()) { 
			String email = emailCur.getString(
					emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
			
			String emailType = emailCur.getString(
					emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
			String id = emailCur.getString(emailCur.getColumnIndex(ContactsContract.Contacts._ID));
			String name = emailCur.getString(emailCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			final User contact = new User();
			contact.uid = id;
			contact.id = "contact_" + contacts.size();
			contact.source = User.UserSource.EMAIL;
			contact.name = name;
			contact.email = email;

			contacts.add(contact);

		}
		emailCur.close();
		return contacts;
	}

	

}
