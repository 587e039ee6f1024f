/*
 * Turns each incoming GCM push into a system notification. onReceive restores the notification id
 * from default shared preferences and calls sendNotification, which builds the notification, picks
 * its sound from the stored current user's setting, and parses the optional "locals" JSON extra.
 * That payload posts an unseen-count event on the EventBus and, through handleNotification,
 * chooses which activity a tap opens, with NotificationsActivity as the fallback. The static
 * numberOfNotificationsDisplayed counter is shared with NotificationReceiver, which lowers it when
 * a notification is dismissed through the delete intent set here.
 */
package com.dalderel.letsapp.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalderel.letsapp.EventDetailsActivity;
import com.dalderel.letsapp.NotificationsActivity;
import com.dalderel.letsapp.ProfileActivity;
import com.dalderel.letsapp.R;
import com.dalderel.letsapp.UserLocationResponseActivity;
import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.event.Events;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = GcmBroadcastReceiver.class.getPackage().getName();
    /**
     * Count of notifications posted and not yet dismissed, raised in sendNotification and lowered
     * or reset by NotificationReceiver; being static, it starts again at 0 whenever the process
     * restarts.
     */
    public static int numberOfNotificationsDisplayed = 0;
    /**
     * Id for the next notification and its PendingIntent request code; reloaded from "last_gcm_id"
     * on every receive and written back incremented, so ids keep rising across process restarts.
     */
    private static int mLastId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);

        Logr.v(TAG, "Got GCM message type " + messageType);

        Bundle extras = intent.getExtras();
        Logr.v(TAG, "Got GCM message " + extras.toString());

        // Must happen before sendNotification, e.g. a stored 7 gives this notification id 7 and
        // stores 8 for the next one.
        mLastId = PreferenceManager.getDefaultSharedPreferences(context).getInt("last_gcm_id", 0);

        sendNotification(context, extras);
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Broadcast to NotificationReceiver when the user swipes a notification away; all
     * notifications share request code 0 and the same action, so FLAG_CANCEL_CURRENT replaces the
     * previous PendingIntent each time one is built.
     */
    protected PendingIntent getDeleteIntent(Context context)  {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction("notification_cancelled");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void sendNotification(Context context, Bundle msg) {

        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Counted before the text is chosen, so the fifth notification already shows "You have 5
        // notifications" instead of the "message" extra.
        numberOfNotificationsDisplayed++;
        Logr.v(TAG, "numberOfNotificationsDisplayed " + numberOfNotificationsDisplayed);

        String notification = msg.getString("message");

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("LetsApp")
                        .setContentText(numberOfNotificationsDisplayed >= 5 ? "You have " + numberOfNotificationsDisplayed + " notifications" : notification)
                        .setDeleteIntent(getDeleteIntent(context))
                        .setAutoCancel(true);

        Intent intent = null;

        try {
            if ( context == null || context.getApplicationContext() == null)
                return;

            // The current user is kept as serialized JSON; sound is muted only when that user
            // exists and setting_sound is explicitly false, so a missing user or unset setting
            // keeps the default sound.
            String user_serialized = PreferencesHelper.getStringPreference(context.getApplicationContext(), "current_app_user_0", null);
            User user = new GsonBuilder().create().fromJson(user_serialized, User.class);
            if (user != null && Boolean.FALSE.equals(user.setting_sound)) {
                mBuilder.setSound(null);
            } else
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);

        }catch (JsonSyntaxException e) {
            // Parsing failures are only logged; the finally block still posts the notification,
            // just without the default sound flag.
            Crashlytics.logException(e);
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            // Runs whether or not the sound lookup failed, so a bad user record does not stop the
            // notification from being posted.
            String locals = msg.getString("locals");
            if (locals != null) {
                Locals local = GsonHelper.getGson().fromJson(locals, Locals.class);

                // badge carries the unseen count; subscribers on the default EventBus get it even
                // if the notification is never opened.
                if ( local.badge != null) {
                    Events.OnUnseenNotificationsChangedEvent event = new Events.OnUnseenNotificationsChangedEvent();
                    event.unseen_notifications_count = local.badge;
                    EventBus.getDefault().post(event);
                }

                intent = handleNotification(context, local, notification);
            }

            // Reached with no "locals" extra or when no namespace and trigger matched.
            if (intent == null)
                intent = new Intent(context, NotificationsActivity.class);

            intent.putExtra("is_push_notification", true);

            // mLastId doubles as the request code, so each notification gets its own PendingIntent
            // rather than one shared across notifications whose extras differ.
            PendingIntent contentIntent = PendingIntent.getActivity(context, mLastId, intent, 0);
            mBuilder.setContentIntent(contentIntent);

            // Post-increment: this notification uses the current id, and the next value is saved
            // for the following push.
            mNotificationManager.notify(mLastId++, mBuilder.build());

            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_gcm_id", mLastId).commit();
        }
    }

    /**
     * Maps the locals payload to the Intent for a tap, or null when nothing matches. At five or
     * more displayed it clears the tray before the new notification is posted and opens
     * NotificationsActivity with cancel_all, whatever the namespace. Otherwise the namespace is
     * compared ignoring case: comments and likes open the event (likes adds show_likes), friends
     * opens the sender's profile, events opens the event for every trigger but cancel, and a
     * location response opens UserLocationResponseActivity.
     */
    private Intent handleNotification(Context context, Locals notification, String message) {
        Intent intent = null;

        if (numberOfNotificationsDisplayed >= 5) {
            // cancel all
            NotificationManager mNotificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();

            Logr.v("NotificationReceiver", "NotificationReceiver cancelAll" + numberOfNotificationsDisplayed);

            intent = new Intent(context, NotificationsActivity.class);
            intent.putExtra("cancel_all", true);

        } else if (notification != null && notification.namespace != null) {
            if (notification.namespace.equalsIgnoreCase("comments")) {
                if (notification.event_id != null) {
                    intent = new Intent(context, EventDetailsActivity.class);
                    intent.putExtra("event_id", String.valueOf(notification.event_id));
                }

            } else if (notification.namespace.equalsIgnoreCase("likes")) {
                if (notification.event_id != null) {
                    intent = new Intent(context, EventDetailsActivity.class);
                    intent.putExtra("event_id", String.valueOf(notification.event_id));
                    intent.putExtra("show_likes", true);
                }

            } else if (notification.namespace.equalsIgnoreCase("friends")) {
                if (notification.user_id != null) {
                    Intent acceptRequestIntent = new Intent(context, ProfileActivity.class);
                    acceptRequestIntent.putExtra("user_id", notification.user_id.toString());
                    intent = acceptRequestIntent;
                }

            } else if (notification.namespace.equalsIgnoreCase("events")) {
                // rsvp is compared ignoring case, while remind and cancel must match exactly.
                if (notification.trigger.equalsIgnoreCase("rsvp") || "remind".equals(notification.trigger)) {
                    intent = new Intent(context, EventDetailsActivity.class);
                    intent.putExtra("event_id", String.valueOf(notification.event_id));

                } else if (!"cancel".equals(notification.trigger)) {
                    if (notification.event_id != null) {
                        Intent showInvitedEventIntent = new Intent(context, EventDetailsActivity.class);
                        showInvitedEventIntent.putExtra("event_id", String.valueOf(notification.event_id));
                        intent = showInvitedEventIntent;
                    }

                }

            } else if (notification.namespace.equalsIgnoreCase("locations")) {
                if (notification.trigger.equalsIgnoreCase("response")) {
                    Intent meenFeenActivity = new Intent(context, UserLocationResponseActivity.class);
                    meenFeenActivity.putExtra("message", message);
                    // user_id goes in as a long extra here, whereas the friends branch passes it
                    // as a String.
                    meenFeenActivity.putExtra("user_id", notification.user_id.longValue());
                    meenFeenActivity.putExtra("show_map", true);
                    intent = meenFeenActivity;

                } else if (notification.trigger.equalsIgnoreCase("request")) {
                    // Not yet implemented
                }
            }
        }

        return intent;
    }

    /**
     * Gson target for the "locals" JSON extra; boxed types let absent keys stay null, which the
     * null checks in handleNotification rely on.
     */
    class Locals {
        Integer user_id;
        Integer event_id;
        Integer badge;
        String namespace;
        String trigger;
    }


}
