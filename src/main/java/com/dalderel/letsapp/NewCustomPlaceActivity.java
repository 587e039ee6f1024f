/*
 * Hosts NewCustomPlaceFragment in a single container and labels the right button "Done", which
 * hands off to the fragment to finish the entry.
 */
package com.dalderel.letsapp;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.fragments.NewCustomPlaceFragment;

public class NewCustomPlaceActivity extends BaseAuthenticatedActivity{
    NewCustomPlaceFragment newPlaceFragment;

    @Override
    public boolean isSlidingProfileEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // On a fresh start the fragment is created and added. After recreation the fragment
        // manager has already restored it, so it is looked up by container id instead of adding a
        // duplicate.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            newPlaceFragment = new NewCustomPlaceFragment();
            ft.add(R.id.lyt_fragment, newPlaceFragment);
            ft.commit();
        } else {
            newPlaceFragment = (NewCustomPlaceFragment) getSupportFragmentManager().findFragmentById(R.id.lyt_fragment);
        }

        setRightViewText("Done");
    }

    @Override
    protected void onRightButtonClicked() {
        if (newPlaceFragment != null){
            newPlaceFragment.finishEntry();
        }else{
            // Without the fragment the screen closes and the case is logged; the base handler
            // below still runs in both branches.
            finish();
            Crashlytics.logException(new NullPointerException("NewCustomPlaceFragment can't be null"));
        }
        super.onRightButtonClicked();
    }
}
