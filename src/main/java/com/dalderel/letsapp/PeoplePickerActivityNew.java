/*
 * Lets the user choose users across two list pages and returns the choice to the caller as the
 * "selected" extra. onCreate sets a mode-dependent layout, binds views, opens the pager on page 0
 * and seeds mCheckedUsers from saved state or the launching intent. The list fragments call
 * isChecked and toggleChecked to read and flip membership. For users with source MATEEGY, matching
 * by id is tried before equals. Search text is forwarded to every Searchable fragment, and
 * onSaveInstanceState stores the selection under the key that onCreate reads back.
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
import com.dalderel.letsapp.util.Logr;

import java.util.LinkedList;

public class PeoplePickerActivityNew extends BaseAuthenticatedActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener, UsersListFragmentNew.SelectionModeCallbacks, UsersListFragment.SelectionModeCallbacks, TextWatcher {


    /**
     * Current selection in insertion order. It is shared by isChecked, toggleChecked, state saving
     * and finishSelection.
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

        if (getIntent().hasExtra(EXTRA_MODE))
            mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_EVENTS);

        // MODE_CREATE_EVENT and MODE_EVENTS share activity_people_picker_create_event_new.
        // MODE_ADD_TO_GROUP uses its own layout with lyt_nav hidden, and any other value uses
        // activity_people_picker.
        if (mMode == MODE_CREATE_EVENT) {
            setContentView(R.layout.activity_people_picker_create_event_new);

        }
        else if (mMode == MODE_ADD_TO_GROUP) {
            setContentView(R.layout.activity_people_picker_add_to_group);
            findViewById(R.id.lyt_nav).setVisibility(View.GONE);
        }else if (mMode == MODE_EVENTS) {
            setContentView(R.layout.activity_people_picker_create_event_new);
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
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setAdapter(mPagerAdapter);
        // The tab highlight and page 0 are set on every creation, including recreation, unlike the
        // intent's preselection.
        findViewById(R.id.btn_friends).setSelected(true);
        mViewPager.setCurrentItem(0);

        mCheckedUsers = new LinkedList<User>();
        // Saved state wins. The intent's "selected" extra is read only when no saved selection
        // exists, and a null array from either source leaves the list empty.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected")) {
            User[] tmp = User.fromParcelableArray(savedInstanceState.getParcelableArray("selected"));
            if (tmp != null)
                for (User user : tmp) {
                    mCheckedUsers.add(user);
                    // Logs each restored user's name, source and id through Logr.
                    Logr.v(user.name, user.source + "," + user.id);
                }
        } else if (getIntent().hasExtra("selected")) {
            User[] tmp = User.fromParcelableArray(getIntent().getExtras().getParcelableArray("selected"));
            if (tmp != null)
                for (User user : tmp) {
                    mCheckedUsers.add(user);
                    Logr.v(user.name, user.source + "," + user.id);
                }
        }
    }


    @OnClick(R.id.btn_done)
    public void finishSelection() {
        Intent data = new Intent();
        // Returned as a User array under "selected", the same key and form the launch extra and
        // saved state use.
        data.putExtra("selected", mCheckedUsers.toArray(new User[]{}));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Same key and array form as the launch extra, so onCreate restores both identically.
        outState.putParcelableArray("selected", mCheckedUsers.toArray(new User[]{}));
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean isChecked(User item) {
        Logr.v("isChecked", item.name + "," + item.source + "," + item.id);
        Logr.v("isChecked", " " + (item.source == User.UserSource.MATEEGY));
        if (item.source == User.UserSource.MATEEGY) {
            for (User current : mCheckedUsers) {
                Logr.v("CURRENT", current.name + "," + current.source + "," + current.id);
                if (current.source == User.UserSource.MATEEGY && current.id.equals(item.id)) {
                    Logr.v("isChecked", "FOUND");
                    return true;
                }

            }
            // No id match was found, so equals-based contains decides.
            return mCheckedUsers.contains(item);
        } else
            return mCheckedUsers.contains(item);

    }

    @Override
    public boolean toggleChecked(User user) {
        Logr.v("toggleChecked", user.name + "," + user.source + "," + user.id);


        // Uses isChecked, so a MATEEGY id match counts as checked even when equals would not.
        boolean currentStatus = isChecked(user);
        if (currentStatus) {

                // The matching entry may be a different object than user, so it is located and
                // removed explicitly. For example, with list [A (MATEEGY, id 1)] and a copy A'
                // with id 1, the loop picks A and A is removed; remove(A') then removes nothing
                // further unless another entry equals A'.
                User usertobeRemoved = null;
                if (user.source == User.UserSource.MATEEGY) {
                    // only the first MATEEGY entry is compared by id
                    for (User current : mCheckedUsers) {
                        if (current.source == User.UserSource.MATEEGY) {
                            if (current.id.equals(user.id))
                                usertobeRemoved = current;
                            break;
                        }

                    }
                }
                if (usertobeRemoved != null)
                    mCheckedUsers.remove(usertobeRemoved);
                // Removes the first entry equal to user, if any. This covers non-MATEEGY users and
                // entries the id loop did not pick.
                mCheckedUsers.remove(user);
        } else
            mCheckedUsers.add(user);
        // Returns the new state: true when the user was just added.
        return !currentStatus;

    }

    /**
     * Two pages, both UsersListFragmentNew instances made by different factories with true. The
     * offscreen limit of one keeps both instantiated for search.
     */
    class MyFriendsPagerAdapter extends FragmentPagerAdapter {
        public MyFriendsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            UsersListFragmentNew fragment;
            switch (i) {
                case 0:
                    fragment = UsersListFragmentNew.newAllWithAppInstalledInstance(true);
                    break;
                case 1:
                    fragment = UsersListFragmentNew.newEmailandContactsInstance(true);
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

        // Page changes need no action; tab highlighting happens in onClick.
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
        // Blank or whitespace-only text resets every Searchable fragment instead of filtering by
        // an empty string.
        if (s == null || s.toString().trim().isEmpty()) {
            reset();
            return;
        }

        // Passes the trimmed text, so "  bob" becomes "bob". Fragments that are not Searchable are
        // skipped.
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
