/*
 * Shows the event's place inside the logged-in base screen, handing the fragment every extra of
 * the launching intent as its arguments.
 */
package com.dalderel.letsapp;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dalderel.letsapp.fragments.EventLocationFragment;

/**
 * Activity hosting EventLocationFragment to show the place of the event given in the extra "event"
 */
public class EventLocationActivity extends BaseAuthenticatedActivity {

    @Override
    public boolean isSlidingProfileEnabled() {
        // Enables the profile drawer, which the base onCreate then adds.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // Skipped on recreation, where the fragment manager restores the fragment, so no second
        // copy is added.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            EventLocationFragment eventLocationFragment = new EventLocationFragment();
            // The whole extras bundle is passed, so the fragment reads "event" by the same key.
            eventLocationFragment.setArguments(getIntent().getExtras());
            ft.add(R.id.lyt_fragment, eventLocationFragment);
            ft.commit();
        }
    }
}
