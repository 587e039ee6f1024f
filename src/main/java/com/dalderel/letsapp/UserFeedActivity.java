/*
 * Shows an events list in the activity_feed layout. The user_id extra picks either the signed-in
 * user's own events (value me) or the events of the given user, and the fragment is added once
 * into its container.
 */
package com.dalderel.letsapp;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dalderel.letsapp.fragments.EventsListFragment;

public class UserFeedActivity extends BaseAuthenticatedActivity implements View.OnClickListener {

    @Override
    public boolean isSlidingProfileEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Events");
        setContentView(R.layout.activity_feed);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fm =  getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            EventsListFragment eventsListFragment;

            String userId = getIntent().getStringExtra("user_id");

            if ("me".equals(userId)) {
                eventsListFragment = EventsListFragment.newMyEventsInstance();
            } else {
                eventsListFragment = EventsListFragment.newUserEventsInstance(userId);
            }

            ft.add(R.id.lyt_events_list_fragment, eventsListFragment);
            ft.commit();
        }
    }

    @Override
    public void onClick(View v) {

    }
}
