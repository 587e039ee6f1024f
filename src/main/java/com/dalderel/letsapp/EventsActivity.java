/*
 * Home screen for a signed-in user: a two-page pager of past and upcoming event lists, with a
 * top-right add button that opens event creation when online. onCreate sets up crash reporting and
 * analytics, then checks the session. A missing OAuth token sends the user to LauncherActivity,
 * and an unverified phone sends them to VerifyPhoneActivity, both before any layout is set.
 * Otherwise it starts contact sync, registers for push, builds the pager and restores the selected
 * page. That page index is saved in onSaveInstanceState and changed by the list and calendar
 * buttons in onClick.
 */
package com.dalderel.letsapp;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.IntentCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.dalderel.app.bootstrap.analytics.Analytics;
import com.dalderel.letsapp.fragments.EventsListFragment;
import com.dalderel.letsapp.notifications.NotificationHelper;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.util.PreferencesHelper;
import com.dalderel.letsapp.util.contactsutils.SyncContactsService;

import io.fabric.sdk.android.Fabric;

/**
 * EventsAcitivity 
 * list of user events and submit create event screen
 */
public class EventsActivity extends BaseAuthenticatedActivity implements View.OnClickListener{
    /**
     * ViewPager adapter to handel upcomming and past event screens
     */
    FragmentPagerAdapter mPagerAdapter;
    /**
     * UI pager object
     */
    ViewPager mViewPager;
    private NotificationHelper mNotificationHelper;

    @Override
    public boolean isSlidingProfileEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /********Fabric SetUp */
        //  --------- Crashlytics SetUp -------------//
        Fabric.with(this, new Crashlytics());
        Crashlytics.setString("build", "2015-02-02T13:40Z");
        Crashlytics.setString("buildType", "release");

        //  --------- Analytics SetUp -------------//
        try {
            // Analytics failures are printed and ignored so they cannot stop the screen from
            // loading.
            Analytics.init(this);
        }catch(Exception e){
            e.printStackTrace();
        }
        // Short-circuit: verification is checked only when both tokens exist. Either failing check
        // has already started another activity and finished this one, so returning here skips the
        // layout and pager setup.
        if(!hasValidToken() || !isVerified()){
            return ;
        }
        SyncContactsService.startService(this);

        setContentView(R.layout.activity_events);
        mNotificationHelper = new NotificationHelper(this);
        mNotificationHelper.registerToPushNotifications();

        mPagerAdapter = new EventsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pgr_events);
        ButterKnife.inject(this);
        // With only two pages, this keeps both fragments attached while either one is shown.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mPagerAdapter);
        setRightViewImage(getResources().getDrawable(R.drawable.ic_add_white));

        // Defaults to page 1, upcoming events, unless a saved index exists; page 0 highlights the
        // list button and any other page highlights the calendar button.
        int currentTab = 1;
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt("selected", 1);
        }
        mViewPager.setCurrentItem(currentTab);
        if (currentTab == 0) {
            findViewById(R.id.btn_list_view).setSelected(true);
            findViewById(R.id.btn_calendar_view).setSelected(false);
        } else {
            findViewById(R.id.btn_list_view).setSelected(false);
            findViewById(R.id.btn_calendar_view).setSelected(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current page under the key onCreate reads to restore it.
        outState.putInt("selected", mViewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    @OnClick(R.id.btn_drawer)
    public void toggleDrawer() {
        super.toggleDrawer();

    }

    /**
     * Both the access and the refresh token must be stored. If either is missing, LauncherActivity
     * is started as the root of a cleared task, this activity finishes, and false is returned.
     */
    public boolean hasValidToken(){
        String access_token = PreferencesHelper.getStringPreference(this, "oauth_access_token_0", null);
        String refresh_token = PreferencesHelper.getStringPreference(this, "oauth_refresh_token_0", null);
        Logr.d("LetsApp", "Got access token " + (access_token != null));
        // redirect to login activity
        if (refresh_token == null || access_token == null) {
            Intent intent = new Intent(this, LauncherActivity.class);
            ComponentName cn = intent.getComponent();
            // A restart-task intent clears the existing task, so Back cannot return to this
            // screen.
            Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
            this.startActivity(mainIntent);
            finish();
            return false;
        }// else continue loading the page;
        return true;
    }

    /**
     * Same redirect pattern as hasValidToken, but the target is VerifyPhoneActivity, reached
     * through gotoVerificationScreen.
     */
    public boolean isVerified(){
        Logr.d("LetsApp","IS verified" + Session.isUserMobileVerified(this));
        if(!Session.isUserMobileVerified(this)){
            gotoVerificationScreen();
            return false;
        }
        return true;
    }

    /**
     * Offline taps only show a toast; super is called in both cases, after the decision.
     */
    @Override
    protected void onRightButtonClicked() {
        //start create activity
        if(isOnline()){
            Intent createEvent = new Intent(getApplicationContext(), CreateEventActivity.class);
            startActivity(createEvent);
        }else{
            Toast.makeText(this,"You have to be online to create an event",Toast.LENGTH_SHORT).show();
        }
        super.onRightButtonClicked();
    }

    public void gotoVerificationScreen(){
        Intent intent = new Intent(this, VerifyPhoneActivity.class);
        ComponentName cn = intent.getComponent();
        Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
        mainIntent .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION );
        this.startActivity(mainIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Keeps exactly one of the two buttons selected: calendar shows page 1 and list shows page
        // 0.
        switch (v.getId()) {
            case R.id.btn_calendar_view:
                findViewById(R.id.btn_list_view).setSelected(false);
                v.setSelected(true);
                mViewPager.setCurrentItem(1);
                break;

            case R.id.btn_list_view:
                findViewById(R.id.btn_calendar_view).setSelected(false);
                v.setSelected(true);
                mViewPager.setCurrentItem(0);
                break;

            default:
                break;
        }
    }

    /**
     * Page 0 is the past events list and page 1 the upcoming list; any other index throws.
     */
    class EventsPagerAdapter extends FragmentPagerAdapter {
        EventsListFragment mPastEventsFragment, mUpcomingEventsFragment;

        public EventsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {

            switch (index) {
                case 0:
                    // FragmentPagerAdapter calls getItem only when no fragment exists for that
                    // position yet, so these fields hold the most recently created instances.
                    return mPastEventsFragment = EventsListFragment.newPastInstance();
                case 1:
                    return mUpcomingEventsFragment = EventsListFragment.newUpcomingInstance();
                default:
                    throw new RuntimeException("Unknown fragment requested");
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
