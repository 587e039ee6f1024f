/*
 * Lowers GcmBroadcastReceiver's shared notification count when one of its notifications is
 * dismissed, never letting it drop below zero.
 */
package com.dalderel.letsapp.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalderel.letsapp.util.Logr;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // At five or more the count ends at 0, e.g. 6 becomes 0 and then -1 clamped to 0, while 3
        // just becomes 2.
        if (GcmBroadcastReceiver.numberOfNotificationsDisplayed >= 5)
            GcmBroadcastReceiver.numberOfNotificationsDisplayed = 0;

        GcmBroadcastReceiver.numberOfNotificationsDisplayed--;

        if (GcmBroadcastReceiver.numberOfNotificationsDisplayed < 0)
            GcmBroadcastReceiver.numberOfNotificationsDisplayed = 0;

        Logr.v("NotificationReceiver", "NotificationReceiver " + GcmBroadcastReceiver.numberOfNotificationsDisplayed);
    }
}
