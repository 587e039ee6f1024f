/*
 * Base screen for unauthenticated screens: it wraps the context with Calligraphy, subscribes to
 * the default EventBus while visible, and binds to NetworkMonitoringService between onResume and
 * onPause. EventBus connection events drive a persistent "No network connection" crouton, which is
 * hidden when the connection returns and cancelled in onStop. When a launching or new intent
 * carries FLAG_ACTIVITY_NO_ANIMATION, pause and resume transitions are suppressed. It also offers
 * shared helpers for hiding the keyboard and for one reusable, non-cancelable progress dialog.
 */
package com.dalderel.letsapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalderel.letsapp.event.Events;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseNonauthenticatedActivity extends FragmentActivity {

    protected boolean isSlidingProfileEnabled = false;

    /**
     * Starts true and is only ever switched to false, in onCreate or onNewIntent; nothing here
     * sets it back to true.
     */
    private boolean enableTransitions = true;

    /**
     * Holds the last connection-lost crouton so a later event can clear or hide it.
     */
    private Crouton mConnectionLostCrouton;
    private ProgressDialog mProgressDialog = null;

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the network monitoring service, cast the IBinder
            NetworkMonitoringService.LocalBinder binder = (NetworkMonitoringService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reading the flag here covers the intent that created the activity; onNewIntent repeats
        // the check for intents delivered later.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0) {
            enableTransitions = false;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onStop() {
        // Infinite-duration croutons would otherwise outlive the visible activity, so all of them
        // are cancelled before unregistering.
        Crouton.cancelAllCroutons();
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    protected void onPause() {
        // Pairs with the bindService call in onResume, so the service stays bound only while the
        // activity is in the foreground.
        unbindService(mServiceConnection);

        if (!enableTransitions) {
            overridePendingTransition(0, 0);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // After onPause and onResume with no onStop in between, the activity is still registered,
        // and the guard stops it from registering twice. registerSticky also delivers the last
        // posted sticky events at once, so a connection loss posted earlier still shows its
        // crouton.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }

        Intent intent = new Intent(this, NetworkMonitoringService.class);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);

        if (!enableTransitions) {
            overridePendingTransition(0, 0);
        }

        super.onResume();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // setIntent makes the later getIntent calls see the new intent, not the one the activity
        // started with.
        setIntent(intent);

        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0) {
            enableTransitions = false;
        }

        super.onNewIntent(intent);
    }

    protected void onRightButtonClicked() {

    }

    public void onEventMainThread(Events.OnConnectionLostEvent event) {
        // Clears earlier croutons first, so repeated lost events leave one alert on screen, not a
        // stack of them.
        if (mConnectionLostCrouton != null) {
            Crouton.clearCroutonsForActivity(this);
        }
        // DURATION_INFINITE keeps the alert up until a connection-back event hides it or onStop
        // cancels it.
        mConnectionLostCrouton = Crouton.makeText(this, "No network connection", Style.ALERT)
            .setConfiguration(new Configuration.Builder()
                .setDuration(Configuration.DURATION_INFINITE)
                .build());
        mConnectionLostCrouton.show();
    }

    public void onEventMainThread(Events.OnConnectionBackEvent event) {
        if (mConnectionLostCrouton != null) {
            mConnectionLostCrouton.hide();
        }
    }

    public Application getMateegyApplication() {
        // Returns null, rather than throwing ClassCastException, when the application object is
        // some other class.
        return (getApplication() instanceof Application ? (Application) getApplication() : null);
    }

    protected void hideSoftKeyboard(View view) {
        hideSoftKeyboard(this, view);
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
            Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Clearing focus takes the cursor off the view as well as hiding the keyboard.
        view.clearFocus();
    }

    public void showProgressDialog(String title, String message) {
        // The dialog is created once and reused, so each call only updates its title and message;
        // theme 0 selects the default.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, 0);
        }
        // Back presses cannot dismiss it, so callers must call dismissProgressDialog on every exit
        // path.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        // Safe to call before any dialog has been shown; it then does nothing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

}
