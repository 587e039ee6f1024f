/*
 * Shows one user's friends list inside the logged-in base screen, building the list fragment from
 * the intent's user id.
 */
package com.dalderel.letsapp;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dalderel.letsapp.fragments.UsersListFragment;

/**
 * Activity hosting UsersListFragment to show the friends of the user given in the extra "user_id"
 */
public class FriendsListActivity extends BaseAuthenticatedActivity {

    @Override
    public boolean isSlidingProfileEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // Skipped on recreation, where the fragment manager restores the list.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // A missing "user_id" extra reaches the fragment factory as null.
            ft.add(R.id.lyt_fragment, UsersListFragment.newUserFriendsInstance(getIntent().getStringExtra("user_id")));
            ft.commit();
        }
    }
}
