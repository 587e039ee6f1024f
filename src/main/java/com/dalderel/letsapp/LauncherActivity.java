/*
 * Entry screen that shows three login pages in a swipeable pager. It opens on the Facebook page in
 * the middle, with an email login on either side, and tints the background as the user swipes.
 * Crash reporting, analytics and the Calligraphy font wrapper are set up before any view is used.
 * onSuccess handles the results of a token refresh, a profile request and an app-settings request,
 * storing them in the Application object and in shared preferences. After the profile arrives it
 * registers for push, and continueToApp opens the events screen, adding the friends list on the
 * first run.
 */
package com.dalderel.letsapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.IntentCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.dalderel.app.bootstrap.analytics.Analytics;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.notifications.NotificationHelper;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.util.PreferencesHelper;
import com.dalderel.lib.view.ExtendedViewPager;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The launcher Activity of this application, showing the login pages in a ViewPager.
 */

public class LauncherActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    /**
     * Largest alpha of the background tint, reached on the outer pages; 210 is 0xd2, the top byte
     * of the constant in onPageScrolled.
     */
    private static final int MAX_PORTER_ALPHA = 210;
    /**
     * Request ids that onSuccess compares against to choose how a response is handled.
     */
    private static final int REQ_REFRESH_TOKEN = 161;
    private static final int REQ_GET_MY_PROFILE = 1;
    private static final int REQ_GET_APP_SETTINGS = 2;

    @InjectView(R.id.pgr)
    ExtendedViewPager mViewPager;
    @InjectView(R.id.lyt_main)
    View mMainLayout;
    /**
     * Profile parsed in onSuccess and also handed to the Application as its current user.
     */
    private User mCurrentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is started first so that failures in the rest of setup are reported.
        Fabric.with(this, new Crashlytics());
        Analytics.init(this);

        setContentView(R.layout.activity_launcher);
        findViewById(R.id.lyt_main).getBackground().setDither(true); // avoiding banding
        // Injection must follow setContentView, because the injector looks the views up in the
        // inflated layout; mViewPager stays null until then.
        ButterKnife.inject(this);

        mViewPager.setAdapter(new ViewPagerAdapter());
        mViewPager.setOnPageChangeListener(this);
        // Page 1 is the Facebook login, so the pager opens between the two email pages; false
        // skips the scroll animation.
        mViewPager.setCurrentItem(1, false);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Full 8-bit colour channels work together with the dithering set in onCreate to keep the
        // background from banding.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * This method is responsible for dispatching the result of the {@link android.content.Intent} request of the launching component.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks if the device has a connection to the internet
     */
    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, and that yields false here.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public void onSuccess(int id, String url, String response, LoadingTaskUiParams properties, boolean isFromCache) {
        // Handle a successful token refresh
        if (id == REQ_REFRESH_TOKEN) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                boolean is_verified = jsonResponse.getJSONObject("user").getJSONObject("@context").getBoolean("is_verified");
                Session.login(
                        getApplicationContext(),
                        jsonResponse.getString("access_token"),
                        jsonResponse.getString("refresh_token"),
                        is_verified
                );

                // Update the cache (clearing it)
                Application app = (Application) getApplication();
                app.setCurrentUser(null);
            } catch (JSONException e) {
                Crashlytics.logException(e);
                Logr.e("com.dalderel.letsapp", e.getMessage(), e);
            }

            // Handle a successful "getMyProfile" call
        } else if (id == REQ_GET_MY_PROFILE) {
            try {
                // Store application's user profile
                Application app = (Application) getApplication();
                // Gson maps the JSON body onto User. A malformed body throws, and an empty one
                // yields null, which fails on the next line; both end in the catch, which shows a
                // toast and closes the activity.
                mCurrentUser = GsonHelper.getGson().fromJson(response, User.class);
                if (mCurrentUser.context != null && mCurrentUser.context.unseen_notifications_count != null) {
                    // The unseen count goes into a static field of ProfileSlidingMenuFragment and
                    // falls back to 0 when the profile has no context or no count.
                    ProfileSlidingMenuFragment.UNSEEN_NOTIFICATIONS_COUNT = mCurrentUser.context.unseen_notifications_count;
                } else {
                    ProfileSlidingMenuFragment.UNSEEN_NOTIFICATIONS_COUNT = 0;
                }
                app.setCurrentUser(mCurrentUser);
                // The raw JSON is also kept under current_app_user_0 in preferences.
                PreferencesHelper.setStringPreference(getApplicationContext(), "current_app_user_0", response);

                // Registering for push notifications
                NotificationHelper notificationHelper = new NotificationHelper(this);
                // Push registration is attempted only when the Play Services check passes;
                // navigation goes ahead either way.
                if (NotificationHelper.checkPlayServices(this)) {
                    notificationHelper.registerToPushNotifications();
                }

                // Go to the app
                continueToApp();
            } catch (Exception e) {
                Crashlytics.logException(e);
                Logr.e("com.dalderel.letsapp", e.getMessage(), e);
                Toast.makeText(this, "Unknown network error, please try again later", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (id == REQ_GET_APP_SETTINGS) {
            try {
                // Settings are stored raw both in preferences and on the Application; a failure
                // here finishes the activity, as a failed profile does.
                PreferencesHelper.setStringPreference(getApplicationContext(), "app_settings_0", response);
                Application app = (Application) getApplication();
                app.setAppSettings(response);

            } catch (Exception e) {
                Crashlytics.logException(e);
                Logr.e("com.dalderel.letsapp", e.getMessage(), e);
                Toast.makeText(this, "Unknown network error, please try again later", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Builds the same back stack as after a Facebook login: EventsActivity at the bottom, with
     * MyFriendsListActivity above it only while the first_run preference is unset or true.
     */
    public void continueToApp() {
        /* Create the intent for the bottom layer, it is the explicit Back Button destination */
        Intent feedIntent = new Intent(this, EventsActivity.class);
        ComponentName cn = feedIntent.getComponent();
        Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Intent friendsIntent = new Intent(this, MyFriendsListActivity.class);

        TaskStackBuilder builder = TaskStackBuilder.create(LauncherActivity.this)
                .addNextIntent(feedIntent);

        // checks if it's first app run so we can show friends list
        // otherwise proceed to events list
        final String PREFERENCE_FIRST_RUN = "first_run";
        boolean firstInstall = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(PREFERENCE_FIRST_RUN, true);

        if (firstInstall) {
            builder.addNextIntent(friendsIntent);

            // change value to false so friends list won't be shown again on next launch
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putBoolean(PREFERENCE_FIRST_RUN, false)
                    .apply();
        }

        // startActivities opens the whole stack with its top intent in front.
        builder.startActivities();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // At rest on page 0 or 2 the tint is full at alpha 0xd2, and at rest on page 1 it is 0.
        // Swiping from page 1 toward 2 at offset 0.5 gives (int)(210*0.5)=105, and
        // 105*0x01000000+0x0052c8cc = 0x6952c8cc. Swiping from page 0 toward 1 the alpha falls
        // instead: 210-105=105 at the halfway point.
        if (position != 1 && positionOffset == 0) {
            mMainLayout.getBackground().setColorFilter(0xd252c8cc, PorterDuff.Mode.SRC_ATOP); // MAX_PORTER_ALPHA * 0x01000000 + 0x0052c8cc
        } else if (position == 1 || position == 2) {
            // 210*0x01000000 overflows int into the sign bit, yet the bits still put 0xd2 in the
            // alpha byte, so the full range comes out right.
            mMainLayout.getBackground().setColorFilter((int) (MAX_PORTER_ALPHA * positionOffset) * 0x01000000 + 0x0052c8cc, PorterDuff.Mode.SRC_ATOP);
        } else if (position == 0) {
            mMainLayout.getBackground().setColorFilter((MAX_PORTER_ALPHA - (int) (MAX_PORTER_ALPHA * positionOffset)) * 0x01000000 + 0x0052c8cc, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Three pages: index 1 is the Facebook login, and the other indexes, 0 and 2, are email login
     * fragments. The pager calls getItem only for pages it has not created yet.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        public ViewPagerAdapter() {
            super(LauncherActivity.this.getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment;
            switch (i) {
                case 1:
                    fragment = FacebookLoginFragment.newInstance();
                    break;
                default:
                    fragment = EmailLoginFragment.newInstance();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
