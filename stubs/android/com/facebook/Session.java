// Stand-in for the Facebook SDK 3 session, a sign-in service: signing in opens for the local identity of the system
// properties facebook.user.id (default 100001), facebook.user.name (default "Facebook User") and facebook.user.email
// (default <id>@facebook.local), with the access token "localfb:<id>:<email>:<name>"; no login screen, no network.
// The token and its permissions are cached in the app's preferences, so openActiveSessionFromCache reopens them.
// State changes reach the status callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {
    private static final String TAG = "FacebookSession";
    private static final String CACHE = "com.facebook.session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PERMISSIONS = "permissions";

    private static Session sActiveSession;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> mCallbacks = new ArrayList<>();
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;
    private List<String> mPermissions = new ArrayList<>();

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public Session(Context context) {
        mContext = context == null || context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (mContext != null && cache().contains(KEY_TOKEN)) {
            mAccessToken = cache().getString(KEY_TOKEN, null);
            mPermissions = new ArrayList<>(Arrays.asList(TextUtils.split(cache().getString(KEY_PERMISSIONS, ""), ",")));
            mState = SessionState.CREATED_TOKEN_LOADED;
        }
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static Session openActiveSessionFromCache(Context context) {
        Session session = new Session(context);
        if (session.mState != SessionState.CREATED_TOKEN_LOADED) {
            return null;
        }
        session.openForRead(null);
        sActiveSession = session;
        return session;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void openForRead(OpenRequest request) {
        if (request != null) {
            addCallback(request.mCallback);
        }
        if (mState == SessionState.CREATED_TOKEN_LOADED) {
            setState(SessionState.OPENED);
        } else if (mState != SessionState.CREATED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session that is " + mState);
        } else if (request == null || !request.mHasScreen || mContext == null) {
            // Signing in needs a screen to sign in from
            setState(SessionState.CLOSED_LOGIN_FAILED);
        } else {
            mAccessToken = localAccessToken();
            mPermissions = new ArrayList<>(request.mPermissions.isEmpty()
                    ? Collections.singletonList("public_profile") : request.mPermissions);
            saveToCache();
            setState(SessionState.OPENED);
        }
    }

    /**
     * This stub adds the permissions at once and shows no dialog. On a session that is not open it
     * only logs, whereas the Facebook SDK throws UnsupportedOperationException.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!mState.isOpened()) {
            Log.w(TAG, "No permissions granted to a session that is " + mState);
            return;
        }
        List<String> added = new ArrayList<>(request.mPermissions);
        added.removeAll(mPermissions);
        if (!added.isEmpty()) {
            mPermissions.addAll(added);
            saveToCache();
            setState(SessionState.OPENED_TOKEN_UPDATED);
        }
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The stand-in starts no login activity, so no result is its own
        return false;
    }

    public void closeAndClearTokenInformation() {
        mAccessToken = null;
        mPermissions = new ArrayList<>();
        if (mContext != null) {
            cache().edit().clear().apply();
        }
        setState(SessionState.CLOSED);
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public boolean isClosed() {
        return mState.isClosed();
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * This stub answers the app's package name, whereas the Facebook SDK's getApplicationId gives
     * the Facebook application id.
     */
    public String getApplicationId() {
        return mContext == null ? null : mContext.getPackageName();
    }

    public List<String> getPermissions() {
        return new ArrayList<>(mPermissions);
    }

    private void setState(final SessionState state) {
        mState = state;
        final List<StatusCallback> callbacks = new ArrayList<>(mCallbacks);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, state, null);
                }
            }
        });
    }

    private SharedPreferences cache() {
        return mContext.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }

    private void saveToCache() {
        cache().edit()
                .putString(KEY_TOKEN, mAccessToken)
                .putString(KEY_PERMISSIONS, TextUtils.join(",", mPermissions))
                .apply();
    }

    private static String localAccessToken() {
        String id = System.getProperty("facebook.user.id", "100001");
        String name = System.getProperty("facebook.user.name", "Facebook User");
        String email = System.getProperty("facebook.user.email", id + "@facebook.local");
        return "localfb:" + id + ":" + email + ":" + name;
    }

    public static class OpenRequest {
        private final boolean mHasScreen;
        private StatusCallback mCallback;
        private List<String> mPermissions = Collections.emptyList();

        public OpenRequest(Activity activity) {
            mHasScreen = activity != null;
        }

        public OpenRequest(Fragment fragment) {
            mHasScreen = fragment != null;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> mPermissions;

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this(activity, Arrays.asList(permissions));
        }

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mPermissions = permissions;
        }
    }
}
