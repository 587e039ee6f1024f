/*
 * Tracks connectivity and publishes it on the default EventBus as a sticky event, so subscribers
 * that register later still see the current state. onCreate posts the initial state from isOnline
 * and registers for connectivity broadcasts. Each broadcast replaces the sticky state, and
 * onDestroy unregisters the receiver. Both event types are removed before posting, so at most one
 * of them is sticky at a time.
 */
package com.dalderel.letsapp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import com.dalderel.letsapp.event.Events;

import de.greenrobot.event.EventBus;

public class NetworkMonitoringService extends Service {
    private final IBinder mBinder = new LocalBinder();

    private BroadcastReceiver mConnectivityChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EventBus.getDefault().removeStickyEvent(Events.OnConnectionBackEvent.class);
            EventBus.getDefault().removeStickyEvent(Events.OnConnectionLostEvent.class);

            // A broadcast without the no-connectivity extra defaults to false and is treated as
            // connected.
            boolean isDisconnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!isDisconnected) {
                EventBus.getDefault().postSticky(new Events.OnConnectionBackEvent());
            } else {
                EventBus.getDefault().postSticky(new Events.OnConnectionLostEvent());
            }
        }
    };

    public class LocalBinder extends Binder {
        /**
         * Gives callers in the same process the running service instance, handed out through
         * onBind.
         */
        NetworkMonitoringService getService() {
            return NetworkMonitoringService.this;
        }
    }

    @Override
    public void onCreate() {
        EventBus.getDefault().removeStickyEvent(Events.OnConnectionBackEvent.class);
        EventBus.getDefault().removeStickyEvent(Events.OnConnectionLostEvent.class);

        if (isOnline()) {
            EventBus.getDefault().postSticky(new Events.OnConnectionBackEvent());
        } else {
            EventBus.getDefault().postSticky(new Events.OnConnectionLostEvent());
        }
        registerReceiver(mConnectivityChangeBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mConnectivityChangeBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network counts as offline, while a network that is still connecting already
        // counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
