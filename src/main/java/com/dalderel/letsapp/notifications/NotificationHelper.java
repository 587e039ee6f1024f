/*
 * Manages this device's GCM registration. registerToPushNotifications loads any stored
 * registration id, treating it as absent after an app version change, then registers again on a
 * background AsyncTask; a successful register stores the new id with the current app version in
 * default shared preferences and sends it to the server through ApiRouter.
 * unregisterToPushNotifications unregisters on its own AsyncTask, and checkPlayServices is a
 * static availability check.
 */
package com.dalderel.letsapp.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalderel.letsapp.Application;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.util.PreferencesHelper;

import java.io.IOException;

public class NotificationHelper {
    private static final String TAG = "com.dalderel.letsapp.notifications";

    private String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    Context mContext;

    private GoogleCloudMessaging gcm;
    /**
     * Loaded from preferences, then overwritten by the background register; null until
     * registerToPushNotifications runs.
     */
    private String regid;

    public NotificationHelper(Context context) {
        this.mContext = context;
    }

    public String getRegistrationId() {
        return regid;
    }

    public void registerToPushNotifications() {
        this.gcm = GoogleCloudMessaging.getInstance(mContext);
        // The stored value is loaded, but registration runs regardless, so each call requests an
        // id again.
        this.regid = getRegistrationId(mContext);

        registerInBackground();
    }

    public void unregisterToPushNotifications() {
        this.gcm = GoogleCloudMessaging.getInstance(mContext);

        new AsyncTask<Void, String, String>() {

            @Override
            protected String doInBackground(Void... params) {

                String msg = "";
                try {
                    gcm.unregister();
                } catch (IOException ex) {
                    // An IOException becomes the logged message; on success an empty string is
                    // logged.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Logr.d(TAG, msg);
            }
        }.execute(null, null, null);
    }

    private void registerInBackground() {

        new AsyncTask<Void, String, String>() {

            @Override
            protected String doInBackground(Void... params) {

                String msg = "";
                try {
                    // Blocking network call, hence the background thread; regid changes only when
                    // it succeeds.
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered";

                    Logr.d("GCM", msg);

                    // persists registration ID in preferences
                    storeRegistrationId(mContext, regid);

                    // Reached only after the id is stored; an IOException from register skips both
                    // the store and the server update.
                    ApiRouter.patchRegisterDevice(0, regid, null, mContext);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Logr.d(TAG, msg);
            }

        }.execute(null, null, null);
    }

    /**
     * Saves the id together with the app version so getRegistrationId can reject it after an
     * upgrade.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = Application.getAppVersion(context);

        Logr.i(TAG, "Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return PreferencesHelper.getDefaultSharedPreferences(context);
    }

    /**
     * Returns "" for a missing id or one saved under a different app version; the
     * Integer.MIN_VALUE default makes an id with no saved version count as outdated.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            Logr.i(TAG, "Registration not found.");

            return "";
        } else {
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = Application.getAppVersion(context);

            if (registeredVersion != currentVersion) {
                Logr.i(TAG, "App version changed.");

                return "";
            }
        }

        return registrationId;
    }

    /**
     * True only for SUCCESS; recoverable errors also return false but are not logged, and no error
     * dialog is shown here.
     */
    public static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Logr.i("com.dalderel.letsapp", "This device does not have Google Play Services installed.");
            }

            return false;
        }

        return true;
    }
}
