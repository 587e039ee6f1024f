/*
 * Lets the user pick a set of users across a two-page pager and hands them back to the caller.
 * onCreate chooses a layout from the mode extra, binds views, builds the pager and seeds the
 * selection from saved state or the launching intent. The list fragments then read and flip
 * membership through isChecked and toggleChecked, which share mCheckedUsers. Search text is pushed
 * to every Searchable fragment, and finishSelection returns the selection as the "selected" extra
 * with RESULT_OK. onSaveInstanceState writes the same key, so a recreated activity restores the
 * selection the same way.
 */
package com.dalderel.letsapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.fragments.Searchable;
import com.dalderel.letsapp.fragments.UsersListFragment;
import com.dalderel.letsapp.fragments.UsersListFragmentNew;

import java.util.LinkedList;

public class PeoplePickerActivity extends BaseAuthenticatedActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener,
        UsersListFragment.SelectionModeCallbacks, UsersListFragmentNew.SelectionModeCallbacks, TextWatcher {


    /**
     * Current selection in insertion order. It is read by isChecked, changed by toggleChecked,
     * saved on state save and returned by finishSelection. Membership uses User.equals through
     * contains and remove.
     */
    LinkedList<User> mCheckedUsers;
    public static final String EXTRA_MODE = "extra_activity_mode";

    public static final int MODE_EVENTS = 1;
    public static final int MODE_ADD_TO_GROUP = 2;
    public static final int MODE_CREATE_EVENT = 3;
    FragmentPagerAdapter mPagerAdapter;
    ViewPager mViewPager;
    /**
     * Used when the launching intent carries no EXTRA_MODE.
     */
    private int mMode = MODE_ADD_TO_GROUP;
    @InjectView(R.id.edtxt_search)
    EditText mSearchEditText;


    @Override
    public boolean isSlidingProfileEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the extra exists but holds no int, getIntExtra falls back to MODE_EVENTS.
        if (getIntent().hasExtra(EXTRA_MODE))
            mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_EVENTS);

        // MODE_CREATE_EVENT and MODE_ADD_TO_GROUP get their own layouts; MODE_EVENTS and any other
        // value use activity_people_picker.
        if (mMode == MODE_CREATE_EVENT)
            setContentView(R.layout.activity_people_picker_create_event);
        else if (mMode == MODE_ADD_TO_GROUP) {
            setContentView(R.layout.activity_people_picker_add_to_group);
            findViewById(R.id.lyt_nav).setVisibility(View.GONE);
        } else
            setContentView(R.layout.activity_people_picker);

        if (mMode == MODE_ADD_TO_GROUP)
            findViewById(R.id.lyt_nav).setVisibility(View.GONE);
        // Must follow setContentView, because the search field and done button are looked up in
        // the inflated layout.
        ButterKnife.inject(this);
        mSearchEditText.addTextChangedListener(this);


        mPagerAdapter = new MyFriendsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pgr);
        // With only two pages, a limit of one keeps both fragments instantiated, so the search
        // loops below can reach both.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setAdapter(mPagerAdapter);

        mCheckedUsers = new LinkedList<User>();
        // Saved state wins over the intent extra, so edits made since launch survive recreation.
        // On a fresh start the friends tab is highlighted and the caller's preselected users are
        // loaded.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected")) {
            User[] tmp = User.fromParcelableArray(savedInstanceState.getParcelableArray("selected"));
            // A null result leaves the selection empty.
            if (tmp != null)
                for (User user : tmp) {
                    mCheckedUsers.add(user);
                }
        } else {
            findViewById(R.id.btn_friends).setSelected(true);
            if (getIntent().hasExtra("selected")) {
                User[] tmp = User.fromParcelableArray(getIntent().getExtras().getParcelableArray("selected"));
                if (tmp != null)
                    for (User user : tmp) {
                        mCheckedUsers.add(user);
                    }
            }

        }
    }


    @OnClick(R.id.btn_done)
    public void finishSelection() {
        Intent data = new Intent();
        // The list is copied into a User array, so the caller reads a parcelable array under
        // "selected". This is the same key and form used for the launch extra and for saved state.
        data.putExtra("selected", mCheckedUsers.toArray(new User[]{}));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Same key and array form as the launch extra, so onCreate restores both in the same way.
        outState.putParcelableArray("selected", mCheckedUsers.toArray(new User[]{}));
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean isChecked(User item) {
        return mCheckedUsers.contains(item);
    }

    @Override
    public boolean toggleChecked(User user) {
        // Flips membership and returns the new state. For example, an unselected user is added and
        // true is returned; a second call removes it and returns false.
        boolean currentStatus = isChecked(user);
        if (currentStatus)
            mCheckedUsers.remove(user);
        else
            mCheckedUsers.add(user);
        return !currentStatus;

    }

    /**
     * Supplies two pages, each built by a factory on the list fragment classes with true. The icon
     * passed to page 1 depends on the mode.
     */
    class MyFriendsPagerAdapter extends FragmentPagerAdapter {
        public MyFriendsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment;
            switch (i) {
                case 0:
                    fragment = UsersListFragmentNew.newMyFriendsAndGroupsInstance(true);
                    break;
                case 1:
                    // MODE_EVENTS gives bk_ic_events, MODE_CREATE_EVENT gives bk_ic_create_event,
                    // and anything else (for example MODE_ADD_TO_GROUP) gives bk_ic_friends.
                    fragment = UsersListFragment.newMyGroupsInstance(mMode == MODE_EVENTS ? R.drawable.bk_ic_events : mMode == MODE_CREATE_EVENT ? R.drawable.bk_ic_create_event : R.drawable.bk_ic_friends, true);
                    break;
                default:
                    // Only reached if getCount and this switch disagree.
                    throw new RuntimeException("Unknown fragment requested");
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Page changes need no action here; the tab highlight is updated in onClick.
        switch (position) {
            case 0:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        // Keeps one tab button highlighted and moves the pager to the matching page. Other ids are
        // ignored.
        switch (view.getId()) {
            case R.id.btn_friends:
                findViewById(R.id.btn_groups).setSelected(false);
                view.setSelected(true);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.btn_groups:
                findViewById(R.id.btn_friends).setSelected(false);
                view.setSelected(true);
                mViewPager.setCurrentItem(1);
                break;
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Blank or whitespace-only text clears the filter on every Searchable fragment rather than
        // filtering by an empty string.
        if (s == null || s.toString().trim().isEmpty()) {
            reset();
            return;
        }

        // Filters with the trimmed text, so "  ann " becomes "ann". Fragments that do not
        // implement Searchable are skipped.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Searchable) {
                Searchable searchable = (Searchable) fragment;
                searchable.setFilter(s.toString().trim());
            }
        }

    }

    /**
     * Clears the filter on every Searchable fragment the fragment manager currently holds.
     */
    void reset() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Searchable) {
                Searchable searchable = (Searchable) fragment;
                searchable.reset();
            }
        }
    }

}
