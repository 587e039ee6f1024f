package com.dalderel.letsapp;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dalderel.letsapp.data.gson.GsonHelper;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.util.PreferencesHelper;

/**
 * The application: keeps the signed-in user's profile and the app settings in the preferences,
 * where the screens that load them store them too.
 */
public class Application extends android.app.Application {

    public User getCurrentUser() {
        String user = PreferencesHelper.getStringPreference(this, "current_app_user_0", null);
        return user != null ? GsonHelper.getGson().fromJson(user, User.class) : null;
    }

    public void setCurrentUser(User user) {
        if (user == null) {
            PreferencesHelper.removePreference(this, "current_app_user_0");
        } else {
            PreferencesHelper.setStringPreference(this, "current_app_user_0", GsonHelper.getGson().toJson(user));
        }
    }

    public void setAppSettings(String appSettings) {
        PreferencesHelper.setStringPreference(this, "app_settings_0", appSettings);
    }

    /**
     * @return the versionCode of the installed app
     */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
            throw new IllegalStateException(e);
        }
    }
}
