/*
 * Shows notifications in a two-page ViewPager, with requested items on page 0 and news on page 1,
 * and a pair of toggle buttons mirroring the current page. onCreate first runs the
 * push-notification counter logic on the launching intent and clears all shown notifications. It
 * then builds the pager and restores the last page from saved state, which onSaveInstanceState
 * writes under "selected".
 */
package com.dalderel.letsapp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.fragments.NotificationListFragment;
import com.dalderel.letsapp.notifications.GcmBroadcastReceiver;
import com.dalderel.letsapp.util.Logr;

import io.fabric.sdk.android.Fabric;

public class NotificationsActivity extends BaseAuthenticatedActivity implements View.OnClickListener{
    @Override
    public boolean isSlidingProfileEnabled() {
        return true;
    }

    FragmentPagerAdapter mPagerAdapter;
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called directly so the intent that launched the activity adjusts the shared notification
        // counter the same way a later intent does.
        onNewIntent(getIntent());

        //cancel all current notifications from notification bar
        Fabric.with(this, new Crashlytics());
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        setContentView(R.layout.activity_notifications_2);

        mPagerAdapter = new NotificationsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pgr_events);
        ButterKnife.inject(this);
        // A limit of 2 keeps both pages alive, so switching never recreates a list.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mPagerAdapter);
        // Defaults to the news page, index 1, on a fresh start and when the saved key is missing.
        int selected = 1;
        if (savedInstanceState != null){
            selected = savedInstanceState.getInt("selected", 1);
        }
        mViewPager.setCurrentItem(selected);
        // Only page 0 selects the list button; any other page selects the calendar button.
        if (selected == 0){
            findViewById(R.id.btn_list_view).setSelected(true);
            findViewById(R.id.btn_calendar_view).setSelected(false);
        }else{
            findViewById(R.id.btn_list_view).setSelected(false);
            findViewById(R.id.btn_calendar_view).setSelected(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("selected", mViewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logr.d("onNewIntent", String.valueOf(intent.hasExtra("is_push_notification")));
        if (intent.hasExtra("is_push_notification")){
            // Only intents carrying is_push_notification reach this point. The counter is a static
            // field of GcmBroadcastReceiver: a value of 3 becomes 2, while a value of 5 or more is
            // first reset to 0, then drops to -1 and is clamped back to 0.
            if (GcmBroadcastReceiver.numberOfNotificationsDisplayed >= 5) {
                //reset if grown too big as a failsafe
                GcmBroadcastReceiver.numberOfNotificationsDisplayed = 0;
            }
            if (--GcmBroadcastReceiver.numberOfNotificationsDisplayed < 0) {
                GcmBroadcastReceiver.numberOfNotificationsDisplayed = 0;
            }
            Logr.v("NotificationReceiver", "NotificationReceiver " + GcmBroadcastReceiver.numberOfNotificationsDisplayed);
        }
        super.onNewIntent(intent);
    }

    class NotificationsPagerAdapter extends FragmentPagerAdapter {

        NotificationListFragment mRequestedFragment;
        NotificationListFragment mNewsFragment;

        public NotificationsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            Fragment requestedFragment;
            switch (index) {
                case 0:
                    mRequestedFragment = NotificationListFragment.newRequestedInstance();
                    requestedFragment = mRequestedFragment;
                    break;
                case 1:
                    mNewsFragment = NotificationListFragment.newNewsInstance();
                    requestedFragment = mNewsFragment;
                    break;
                default:
                    throw new RuntimeException("Unknown fragment requested");
            }
            return requestedFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    @OnClick(R.id.btn_drawer)
    @Override
    public void toggleDrawer(){
        super.toggleDrawer();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Each button deselects the other, selects itself and moves the pager to its page.
            case R.id.btn_list_view:
                findViewById(R.id.btn_calendar_view).setSelected(false);
                view.setSelected(true);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.btn_calendar_view:
                findViewById(R.id.btn_list_view).setSelected(false);
                view.setSelected(true);
                mViewPager.setCurrentItem(1);
                break;
        }
    }
}
