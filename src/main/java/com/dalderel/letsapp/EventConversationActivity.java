/*
 * Opens the event's comments inside the logged-in base screen. The layout goes in the base content
 * area, and the conversation fragment is built from the extra's event id.
 */
package com.dalderel.letsapp;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dalderel.letsapp.fragments.EventConversationFragment;

/**
 * Activity hosting EventConversationFragment to show the comments of the event given in the extra "event_id"
 */
public class EventConversationActivity extends BaseAuthenticatedActivity {

    @Override
    public boolean isSlidingProfileEnabled() {
        // Returning true makes the base onCreate add the profile drawer.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // Done only on first creation; on recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.lyt_fragment, EventConversationFragment.newInstance(getIntent().getStringExtra("event_id")));
            ft.commit();
        }
    }
}
