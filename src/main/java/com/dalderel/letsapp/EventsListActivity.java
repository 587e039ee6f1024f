/*
 * Shows the events list by placing an EventsListFragment into the lyt_events_list_fragment
 * container of the activity_feed layout, and passes the launching intent's extras on as the
 * fragment's arguments. Clicks are left to the fragment; the activity only reports true for the
 * sliding profile to its authenticated base class.
 */
package com.dalderel.letsapp;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dalderel.letsapp.fragments.EventsListFragment;

/**
 * Activity hosting EventsListFragment to show the events list
 */
public class EventsListActivity extends BaseAuthenticatedActivity implements View.OnClickListener {

    @Override
    public boolean isSlidingProfileEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);

        /* Instantiating the main content fragment */
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            EventsListFragment eventsList = new EventsListFragment();
            eventsList.setArguments(getIntent().getExtras());
            ft.add(R.id.lyt_events_list_fragment, eventsList);
            ft.commit();
        }
    }

    @Override
    public void onClick(View view) {
        // Click events are handled by the underlying fragment
    }

}
