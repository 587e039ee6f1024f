/*
 * Runs one OkHttpRequest on an AsyncTask worker thread and reports to a weakly held
 * ResponseListener: onStart first, then on the UI thread onFinish followed by onSuccess for 2xx or
 * onFailure otherwise. Headers and raw params are recorded as well as applied, so the request can
 * be rebuilt after a 401. For a session task whose listener is a Context or Fragment, it refreshes
 * the OAuth tokens under a static lock and replays the copy with the new Bearer token. If the
 * refresh is refused, it logs the user out and restarts at the launcher. Setters must be called
 * before run(), because run executes the task.
 */
package com.dalderel.letsapp.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.IntentCompat;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.AppConfig;
import com.dalderel.letsapp.LauncherActivity;
import com.dalderel.letsapp.ProfileSlidingMenuFragment;
import com.dalderel.letsapp.Session;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.util.Logr;
import com.dalderel.letsapp.util.PreferencesHelper;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpAsyncTask extends AsyncTask<Object, Integer, Object> implements HttpUtils.HttpAsyncTask {
    /**
     * Held weakly so a pending request does not keep its Activity or Fragment alive; callbacks are
     * skipped once the reference is cleared.
     */
    private WeakReference<ResponseListener> mListener;
    private OkHttpRequest mHttpRequest;
    /**
     * Overwritten by the refresh call and then by the replayed request, so onPostExecute reports
     * the last exchange that ran.
     */
    private String mResponseBody;
    private LoadingTaskUiParams mProperties;
    private int mID;
    /**
     * Kept in raw form so copyHttpRequest can apply the same body to a fresh connection for the
     * retry.
     */
    private Object mRequestParams;
    private int mResponseCode;
    /**
     * Records every header set through addHeader or the two-argument setParams; it is the only
     * source of headers when the request is rebuilt.
     */
    private HashMap<String, String> mHeaders;
    /**
     * True by default. Pre-login tasks clear it, so a 401 goes to the listener unchanged instead
     * of starting a refresh.
     */
    private boolean mHasSession = true;
    /**
     * Static, so across all tasks only one refresh-and-retry runs at a time.
     */
    public static Object sSessionLock = new Object();
    /**
     * Opens the connection immediately, so the URL and method are fixed for this task; the retry
     * builds a new request from the same URI and method.
     */
    public OkHttpAsyncTask(int id, String method, String url,
                         ResponseListener listener) {

        this.mListener = new WeakReference<ResponseListener>(listener);
        this.mHttpRequest = new OkHttpRequest(url);
        this.mHttpRequest.setMethod(method);
        mID = id;
        mHeaders = new HashMap<String, String>();
        Logr.d("NET", "New Request " + method + " " + url + (listener != null ? ", from " + listener.getClass().toString() : ""));

        if (listener instanceof Fragment) {
            mHttpRequest.enableCaching(((Fragment) listener).getActivity());
        } else if (listener instanceof Context) {
            mHttpRequest.enableCaching((Context) listener);
        }
    }

    public void setHasSession(boolean hasSession) {
        this.mHasSession = hasSession;
    }


    @Override
    protected void onPreExecute() {

        // Runs on the UI thread before doInBackground and is skipped if the listener is already
        // gone.
        if (mListener.get() != null) {
            synchronized (mListener) {
                mListener.get().onStart(mID, mHttpRequest.getUri(), mProperties);
            }
        }
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object... params) {

        // Only a 401 on a session task whose listener is still a Context or Fragment triggers the
        // refresh. Any other status, including -1 for network failures, goes straight to
        // onPostExecute.
        mHttpRequest.run();
        this.mResponseBody = mHttpRequest.getResponse();
        mResponseCode = mHttpRequest.getResponseCode();

        if (mResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (this.mHasSession) {

                Logr.e("com.dalderel.letsapp", "Token Expired");
                if (mListener.get() instanceof Context || mListener.get() instanceof Fragment) {
                    // Concurrent 401s wait here in turn. Each waiting task still sends its own
                    // refresh request, using whatever refresh token is stored when it gets the
                    // lock.
                    synchronized (sSessionLock) {
                        refreshTokenAndRetry();
                    }
                }

            }
        }

        return null;
    }

    /**
     * The copy is taken before refreshToken replaces mHttpRequest, because the connection that
     * answered 401 has already been used and cannot be sent again. On a 2xx refresh, the copy's
     * status and body become the task's result. Otherwise, the refresh response is the result and
     * the session ends.
     */
    private void refreshTokenAndRetry() {
        final Context context;
        if (mListener.get() instanceof Context) {
            context = (Context) mListener.get();
        } else if (mListener.get() instanceof Fragment) {
            context = ((Fragment) mListener.get()).getActivity();
        } else {
            return;
        }
        //Store original request
        OkHttpRequest originalRequest = copyHttpRequest();
        // From here on, mHttpRequest is the refresh request, so onPostExecute reads its URI and
        // cache flag.
        mHttpRequest = refreshToken(context);
        mResponseBody = mHttpRequest.getResponse();
        mResponseCode = mHttpRequest.getResponseCode();

        if (mResponseCode >= 200
                && mResponseCode < 300) {

            // Only requests that carried an Authorization header get the new access token; the
            // others are replayed exactly as recorded.
            if (mHeaders.containsKey("Authorization")) {
                originalRequest.setHeader("Authorization", "Bearer " + PreferencesHelper.getStringPreference(context, "oauth_access_token_0", null));
            }
            originalRequest.run();
            mResponseBody = originalRequest.getResponse();
            mResponseCode = originalRequest.getResponseCode();
        } else {
            //Refresh Token Failed. User session is invalid. Should be forced to logout.
            if (context != null) {
                // The refresh was refused: session data is cleared and the launcher starts as the
                // root of a new task, clearing the back stack.
                Session.logout(context.getApplicationContext());
                Intent goToLauncherActivity = new Intent(context, LauncherActivity.class);
                ComponentName cn = goToLauncherActivity.getComponent();
                Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                context.startActivity(mainIntent);
            }
            // Dropped whether or not a context was available.
            ProfileSlidingMenuFragment.sProfileImageDrawable = null;
        }
    }

    /**
     * Sends the refresh grant with the stored refresh token; when it is granted, the new token data is stored
     *
     * @return the refresh request, run
     */
    public static OkHttpRequest refreshToken(Context context) {
        //Initialize Refresh Token Request
        OkHttpRequest refreshRequest = new OkHttpRequest(AppConfig.getBackendUrl() + "/api/oauth/token");
        refreshRequest.setMethod("POST");
        JSONObject params = new JSONObject();

        try {
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", PreferencesHelper.getStringPreference(context, "oauth_refresh_token_0", null));
        } catch (JSONException e) {
            Crashlytics.logException(e);
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }
        // The refresh grant authenticates with the app's Basic client credentials, not with the
        // rejected Bearer token.
        refreshRequest.setHeader(
                "Authorization",
                "Basic " + AppConfig.getClientHash()
        );
        refreshRequest.setParams(params);
        refreshRequest.run();

        // On a 2xx, both tokens are replaced. If the body lacks refresh_token, the JSONException
        // comes after the new access token is stored, and the old refresh token is kept.
        if (refreshRequest.getResponseCode() >= 200
                && refreshRequest.getResponseCode() < 300) {

            try {
                //Refresh Token Succeed. Update token data
                JSONObject responseBody = new JSONObject(refreshRequest.getResponse());
                //apply new token data
                PreferencesHelper.setStringPreference(context, "oauth_access_token_0", responseBody.getString("access_token"));
                PreferencesHelper.setStringPreference(context, "oauth_refresh_token_0", responseBody.getString("refresh_token"));
            } catch (JSONException e) {
                Crashlytics.logException(e);
                Logr.e("com.dalderel.letsapp", e.getMessage());
            }
        }
        // Callers read the status and body from the returned request; a non-2xx status here means
        // the refresh failed.
        return refreshRequest;
    }


    public OkHttpRequest copyHttpRequest() {
        // Builds a new request with the same URI, method, raw params and recorded headers. Headers
        // are applied after the params, so a recorded Content-Type, for example from
        // setParams(String, String), replaces the entity's default.
        OkHttpRequest newHttpRequest = new OkHttpRequest(mHttpRequest.getUri());
        newHttpRequest.setMethod(mHttpRequest.getMethod());
        setParams(newHttpRequest, this.mRequestParams);
        for (String key : mHeaders.keySet()) {
            newHttpRequest.setHeader(
                    key,
                    this.mHeaders.get(key)
            );
        }

        return newHttpRequest;
    }

    public void setProperties(LoadingTaskUiParams properties) {
        this.mProperties = properties;
    }

    public LoadingTaskUiParams getProperties() {
        return this.mProperties;
    }

    /**
     * Stores the raw params for the retry copy and applies them to the live request.
     */
    public void setParams(Object params) {
        mRequestParams = params;
        setParams(mHttpRequest, params);

    }

    /**
     * Dispatches on runtime type. Any other type, including null, leaves the request without a
     * body.
     */
    private void setParams(OkHttpRequest httpRequest, Object params) {
        if (params instanceof MultipartEntityBuilder) {
            httpRequest.setParams((MultipartEntityBuilder) params);
        } else if (params instanceof JSONObject) {
            httpRequest.setParams((JSONObject) params);
        } else if (params instanceof Bundle) {
            httpRequest.setParams((Bundle) params);
        } else if (params instanceof String) {
            httpRequest.setParams((String) params);
        }
    }

    /**
     * @param contentType use to set content type header to define if media type or application type
     * @example - application/json , application/vnd.mateegy+json
     */
    public void setParams(String paramsString, String contentType) {
        mRequestParams = paramsString;
        mHttpRequest.setParams(paramsString, contentType);
        // Recorded so the retry copy sends this content type instead of the entity's default.
        mHeaders.put("Content-Type", contentType);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread. onFinish always comes first, then exactly one of onSuccess or
        // onFailure. A NullPointerException from any callback, including one from the listener
        // being cleared between calls, is reported and logged rather than crashing.
        try {
            if (mListener != null && mListener.get() != null) {

                synchronized (mListener) {

                    mListener.get().onFinish(
                            mID,
                            mHttpRequest.getUri(),
                            mResponseBody,
                            mResponseCode,
                            mProperties,
                            mHttpRequest.isFromCache()
                    );

                    // Example: 204 goes to onSuccess, while 304, 401 and -1 go to onFailure.
                    if (mResponseCode >= 200 && mResponseCode < 300) {
                        mListener.get().onSuccess(
                                mID,
                                mHttpRequest.getUri(),
                                mResponseBody,
                                mProperties,
                                mHttpRequest.isFromCache()
                        );
                    } else {
                        mListener.get().onFailure(
                                mID,
                                mHttpRequest.getUri(),
                                mResponseBody,
                                mResponseCode,
                                mProperties,
                                mHttpRequest.isFromCache()
                        );
                    }
                }
            }
        } catch (NullPointerException e) {
            Crashlytics.logException(e);
            Logr.e("com.dalderel.letsapp", e.getMessage(), e);
        }

        super.onPostExecute(result);
    }


    @Override
    public void addHeader(String key, String value) {
        // Sets the header on the live connection and records it for copyHttpRequest.
        mHttpRequest.setHeader(key, value);
        mHeaders.put(key, value);

    }

    @Override
    public void run(Object... params) {
        // An AsyncTask can execute only once, so each task instance serves a single request.
        this.execute(params);
    }

}
