/*
 * Lists users either inline or as a dialog. In MODE_GROUP_MEMBERS it fetches the members of the
 * group named by EXTRA_REF_ID through ApiRouter and enables long-press removal; otherwise it shows
 * users supplied through setPeople or setUsers. Server results arrive through ResponseListener
 * callbacks keyed by request id, and a successful removal triggers a fresh member fetch.
 * PeopleListAdapter tags each row with its User so the click handlers can retrieve it. Tapping a
 * row either hands the user to an activity implementing OnUserSelectedListener or opens a profile
 * screen.
 */
package com.dalderel.letsapp.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.MyProfileActivity;
import com.dalderel.letsapp.ProfileActivity;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.PeopleGroup;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.data.gson.Location;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.util.DateUtilities;
import com.dalderel.letsapp.util.ImageUtilities;
import com.dalderel.lib.adapter.BasicBaseAdapter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SimplePeopleListFragment extends DialogFragment implements ResponseListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public static final int MODE_PRELOADED = 224;
    public static final int MODE_GROUP_MEMBERS = 225;
    public static final int MODE_MEEN_FEEN_RESPONSES = 226;
    public static final int MODE_EVENT_LIKERS = 227;
    public static final int SELECTION_MODE_NONE = 160;
    public static final int SELECTION_MODE_MULTI_PICKER = 161;


    public static final int REQ_ADD_PEOPLE_TO_GROUP = 3857;
    /**
     * Used as the request id for member removal; its success triggers a reload of the group.
     */
    public static final int REQ_API_ADD_PEOPLE_TO_GROUP = 3858;


    /**
     * Request id of the group-member fetch, whose response onSuccess parses into the list.
     */
    public static final int REQ_GET_GROUP = 240;
    public static final int REQ_GET_MEEN_FEEN = 241;

    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_REF_ID = "extra_ref_id";
    public static final String EXTRA_EMPTY_MESSAGE = "empty_message";


    private View mView;


    @InjectView(R.id.lst_people)
    ListView mPeopleListView;


    @InjectView(R.id.txt_empty_list)
    TextView mEmptyTextView;
    private PeopleListAdapter mPeopleListAdapter;
    /**
     * May be set before the view exists, in which case onCreateView displays it once the list is
     * ready.
     */
    private List<User> mUsers;


    private String mTitle;
    private int mMode = MODE_PRELOADED;
    private String mExtraRef;


    public SimplePeopleListFragment() {
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When no dialog exists yet, dialog mode is switched off so the fragment's view is laid
        // out inline.
        if (getDialog() == null) {
            setShowsDialog(false);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getDialog() != null) {
            getDialog().setTitle(mTitle);
        } else {
            setShowsDialog(false);
        }

        mView = inflater.inflate(R.layout.frgmt_simple_people_list, container, false);
        // Injection must precede any use of mPeopleListView or mEmptyTextView.
        ButterKnife.inject(this, mView);
        mPeopleListView.setOnItemClickListener(this);
        mPeopleListView.setEmptyView(mEmptyTextView);
        Bundle extras = getArguments();
        // Missing arguments are treated as an empty bundle, which leads to MODE_PRELOADED.
        if (extras == null)
            extras = new Bundle();

        // This overwrites any earlier setMode call. For example, setMode(MODE_GROUP_MEMBERS)
        // without EXTRA_MODE in the arguments ends up as MODE_PRELOADED.
        mMode = extras.getInt(EXTRA_MODE, MODE_PRELOADED);

        if (extras.containsKey(EXTRA_REF_ID))
            mExtraRef = extras.getString(EXTRA_REF_ID);

        // Long-press removal is offered only for group members.
        if (mMode == MODE_GROUP_MEMBERS)
            mPeopleListView.setOnItemLongClickListener(this);

        if (extras.containsKey(EXTRA_EMPTY_MESSAGE))
            mEmptyTextView.setText(extras.getString(EXTRA_EMPTY_MESSAGE));

        // startLoadingPeople uses mView, so it must run after inflation.
        startLoadingPeople();

        // Shows users that were supplied before the view was created.
        if (mUsers != null)
            onPeopleLoaded();

        return mView;
    }

    /**
     * Wraps the array as a fixed-size list; display waits until the list view exists.
     */
    public void setPeople(User[] users) {
        mUsers = Arrays.asList(users);
        onPeopleLoaded();
    }

    /**
     * Refreshes only when the list view exists; otherwise onCreateView shows the stored users
     * later.
     */
    public void setUsers(List<User> users) {
        mUsers = users;
        if (mPeopleListView != null) {
            onPeopleLoaded();
            if (users.size() == 0)
                if (mMode == MODE_MEEN_FEEN_RESPONSES) {
                    mEmptyTextView.setText("No recent locations found");
                }
        }
    }

    /**
     * Only MODE_GROUP_MEMBERS fetches from the server and shows the loading layout; other modes
     * rely on setPeople or setUsers.
     */
    void startLoadingPeople() {
        switch (mMode) {
            case MODE_GROUP_MEMBERS:
                mView.findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
                ApiRouter.getFriendGroupMembers(REQ_GET_GROUP, mExtraRef, this, getActivity());
                break;
        }

    }

    /**
     * Creates and attaches the adapter on first use, then updates it in place; does nothing before
     * the list view exists.
     */
    void onPeopleLoaded() {
        if (mPeopleListView != null) {

            if (mPeopleListAdapter == null) {
                mPeopleListAdapter = new PeopleListAdapter();
                mPeopleListAdapter.setItems(mUsers);
                mPeopleListView.setAdapter(mPeopleListAdapter);
            } else {
                mPeopleListAdapter.setItems(mUsers);
                mPeopleListAdapter.notifyDataSetChanged();
            }


        }
    }

    public void setMode(int mode) {
        this.mMode = mode;
    }

    @Override
    public void onFinish(int id, String url, String response, int httpCode, LoadingTaskUiParams properties, boolean isFromCache) {

        // Hides the loading layout after any request finishes.
        mView.findViewById(R.id.lyt_loading).setVisibility(View.GONE);

    }

    @Override
    public void onSuccess(int id, String url, String response, LoadingTaskUiParams properties, boolean isFromCache) {

        switch (id) {


            case REQ_GET_GROUP:

                // The member fetch replaces mUsers with the parsed group members and sets the
                // empty message when there are none.
                mView.findViewById(R.id.lyt_loading).setVisibility(View.GONE);
                PeopleGroup group = GsonHelper.getGson().fromJson(response, PeopleGroup.class);
                mUsers = group.members;
                if (mUsers.size() == 0)
                    mEmptyTextView.setText("This group is empty");
                onPeopleLoaded();


                break;
            case REQ_API_ADD_PEOPLE_TO_GROUP:

                // After a removal succeeds, the members are fetched again so the list matches the
                // server.
                mView.findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
                ApiRouter.getFriendGroupMembers(REQ_GET_GROUP, mExtraRef, this, getActivity());

                break;
        }

    }

    @Override
    public void onFailure(int id, String url, String response, int httpCode, LoadingTaskUiParams properties, boolean isFromCache) {

        // On failure only the loading layout is hidden; the current list stays as it was.
        mView.findViewById(R.id.lyt_loading).setVisibility(View.GONE);

    }

    @Override
    public void onStart(int id, String url, LoadingTaskUiParams properties) {

    }

    public static class ViewHolder {
        @InjectView(R.id.txt_person_name)
        TextView mPersonNameTextView;

        @InjectView(R.id.txt_person_details)
        TextView mPersonDetailsTextView;

        @InjectView(R.id.img_person_photo)
        ImageView mProfilePictureImageView;
    }

    /**
     * Passes the row layout and holder class to BasicBaseAdapter; row ids are just positions.
     */
    class PeopleListAdapter extends BasicBaseAdapter<User, ViewHolder> {

        public PeopleListAdapter() {
            super(R.layout.list_item_person, ViewHolder.class);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void bindView(View view, final User person, ViewHolder holder) {

            holder.mPersonNameTextView.setText(person.name);


            // The click and long-click handlers read the User back from this tag.
            view.setTag(R.id.person_tag, person);

            if (person.getAvatarPhotoUrl() != null) {
                ImageUtilities.displayImage(getActivity(), person.getAvatarPhotoUrl(),
                        holder.mProfilePictureImageView, true, false);
            } else {
                // Cancelling any pending load keeps a recycled row from later showing a previous
                // person's photo.
                ImageUtilities.getPicasso(getActivity()).cancelRequest(holder.mProfilePictureImageView);
                holder.mProfilePictureImageView.setImageDrawable(null);
            }

            Location loc = person.location;
            try {
                if (loc != null) {
                    // Joins the details and the relative update time with " - " when the details
                    // are non-empty, for example "Cafe - " followed by the time. Times older than
                    // a week show a date with an abbreviated month.
                    holder.mPersonDetailsTextView.setText(person.location.details + (TextUtils.isEmpty(person.location.details) ? "" : " - ") + DateUtils.getRelativeDateTimeString(getActivity(), DateUtilities.translateTimeByTimezone(DateUtilities.parseISO8601(loc.updated_at)).getTimeInMillis(), 0L, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH).toString());
                } else {
                    holder.mPersonDetailsTextView.setText(null);
                }
            } catch (Exception e) {
                // If parsing the timestamp fails, the error is logged and only the details are
                // shown.
                Crashlytics.logException(e);
                holder.mPersonDetailsTextView.setText(person.location.details);
            }


        }
    }

    /**
     * Registered only in group-members mode. It offers one "Remove user" option that sends a
     * removal for that single user; the success path then reloads the group. Returns true to
     * consume the press, or false when the row has no User tag.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (view.getTag(R.id.person_tag) != null) {
            if (view.getTag(R.id.person_tag) instanceof User) {
                final User person = (User) view.getTag(R.id.person_tag);
                AlertDialog.Builder options = new AlertDialog.Builder(getActivity());
                options.setItems(new String[]{"Remove user"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The fragment's view may be gone by the time the dialog option is chosen.
                        if (getView() != null) {


                            getView().findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
                            LinkedList<User> lst = new LinkedList<User>();
                            lst.add(person);
                            ApiRouter.patchRemoveFriendGroupMembers(REQ_API_ADD_PEOPLE_TO_GROUP, mExtraRef, lst, SimplePeopleListFragment.this, getActivity());

                        }

                    }
                });
                options.show();
                return true;
            }
        }

        return false;
    }

    public interface OnUserSelectedListener {
        void onUserSelected(User user);
    }

    public void addPeopleToGroup() {

    }


    /**
     * An activity implementing OnUserSelectedListener receives the user. Otherwise a profile
     * screen opens with the user id: MyProfileActivity when the user's context marks them as self,
     * else ProfileActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view.getTag(R.id.person_tag) != null) {
            if (view.getTag(R.id.person_tag) instanceof User) {
                final User person = (User) view.getTag(R.id.person_tag);
                if (getActivity() instanceof OnUserSelectedListener) {
                    ((OnUserSelectedListener) getActivity()).onUserSelected(person);
                } else {

                    Intent i = new Intent(getActivity(), ProfileActivity.class);
                    if (person.context != null)
                        if (person.context.is_self)
                            i = new Intent(getActivity(), MyProfileActivity.class);

                    i.putExtra("user_id", person.id);
                    startActivity(i);
                }


            }

        }

    }
}
