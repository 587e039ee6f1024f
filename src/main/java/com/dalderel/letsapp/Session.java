/*
 * Keeps login state in preferences. login stores the OAuth access and refresh tokens and the
 * verified flag, then registers for push notifications when Play Services is available. logout
 * asks the server to unregister the device, sets force_logout, removes the tokens and the verified
 * flag, closes a valid Facebook session and unregisters from push. The verified flag can also be
 * read and written on its own.
 */
package com.dalderel.letsapp;

import android.content.Context;

import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.notifications.NotificationHelper;
import com.dalderel.letsapp.social.facebook.FacebookController;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.util.PreferencesHelper;

public class Session {

    public static void login(Context context, String accessToken, String refreshToken, boolean isVerified) {
        PreferencesHelper.setStringPreference(context, "oauth_access_token_0", accessToken);
        PreferencesHelper.setStringPreference(context, "oauth_refresh_token_0", refreshToken);
        PreferencesHelper.setBooleanPreference(context, "current_user_is_verified_0", isVerified);

        // Without Play Services the login still completes; only push registration is skipped, and
        // the skip is logged.
        if (NotificationHelper.checkPlayServices(context)) {
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.registerToPushNotifications();
        } else {
            Logr.i("com.dalderel.letsapp", "No valid Google Play Services APK found.");

        }
    }

    public static void logout(Context context) {
        //logout device from server
        ApiRouter.deleteUnregisterDevice(0, null, context);
        // Removed and then set, so the flag reads true afterwards whatever its earlier value.
        PreferencesHelper.removePreference(context, "force_logout");
        PreferencesHelper.setBooleanPreference(context, "force_logout", true);

        //clear tokens and preferences
        PreferencesHelper.removePreference(context, "oauth_access_token_0");
        PreferencesHelper.removePreference(context, "oauth_refresh_token_0");
        FacebookController facebook = new FacebookController(context, null);
        // The Facebook session is closed, and its token information cleared, only when the session
        // is valid.
        if (facebook.hasValidSession(context)) {
            facebook.getSession().closeAndClearTokenInformation();
        }
        PreferencesHelper.removePreference(context, "current_user_is_verified_0");
        //unregister from push notifications
        if (NotificationHelper.checkPlayServices(context)) {
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.unregisterToPushNotifications();
        } else {
            Logr.i("com.dalderel.letsapp", "No valid Google Play Services APK found.");

        }
    }

    public static boolean isUserMobileVerified(Context context) {
        // Defaults to false when the flag was never set or logout has removed it.
        return PreferencesHelper.getBooleanPreference(context, "current_user_is_verified_0", false);
    }

    public static void setMobileVerified(Context context, boolean isVerified) {
        // Writes the same key that login sets, so isUserMobileVerified reads this value
        // afterwards.
        PreferencesHelper.setBooleanPreference(context, "current_user_is_verified_0", isVerified);
    }
}
