/*
 * Wraps a Facebook SDK Session for login, profile loading, feed posting and friend lookups. The
 * constructor reuses the active session, else one restored from the token cache, else a new one;
 * the login methods then open it and report back through call(), which forwards to
 * FacebookSessionListener. getMyFacebookProfile sends a /me request whose reply arrives in
 * onCompleted and becomes a User for onProfileLoad. Listener, context and activity are held
 * weakly, so listener callbacks are skipped once it has been collected.
 */
package com.dalderel.letsapp.social.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.util.Logr;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookController implements Session.StatusCallback, Request.Callback {
    private static String LOG_TAG = "com.dalderel.letsapp.Facebook";

    /**
     * Read permissions asked for on a fresh login; publish_actions is requested separately by
     * requestPublishPermission.
     */
    private static final List<String> FACEBOOK_PERMISSIONS_LIST = Arrays.asList("public_profile", "email", "user_friends");

    private Session mSession;
    private WeakReference<FacebookSessionListener> mListener;
    private WeakReference<Context> mContext;
    private WeakReference<Activity> mActivity;

    public interface FacebookSessionListener {
        public void onConnect();

        public void onFail();
        public void onProfileLoad(User facebookProfile);
    }

    /**
     * This constructor takes either Activity or Application Context.
     * The controller does not hold a strong reference to the passed context
     * or the passed callback.
     * Login and publish requests need an Activity context.
     */
    public FacebookController(Context context, FacebookSessionListener callback) {
        // mActivity stays null unless an Activity is passed, so the methods that call
        // mActivity.get() need the controller built from an Activity.
        if (context instanceof Activity) {
            mActivity = new WeakReference<>((Activity) context);
        }

        mContext = new WeakReference<>(context);
        this.mListener = new WeakReference<>(callback);

        this.mSession = Session.getActiveSession();
        // An active session that is still usable is kept; otherwise the token cache is tried
        // before falling back to an unopened new Session.
        if (mSession == null || mSession.isClosed()) {
            this.mSession = Session.openActiveSessionFromCache(context);

            if (this.mSession == null) {
                Logr.d(LOG_TAG, "No active facebook session, creating new");
                this.mSession = new Session(context);
            }
        }
    }

    public void login() {
        Logr.d(LOG_TAG, "Stored Session State: " + this.mSession.getState().name());
        this.mSession.addCallback(this);
        // A session restored with a cached token is opened without setting permissions on the
        // request.
        if (this.mSession.getState() == SessionState.CREATED_TOKEN_LOADED) {
            this.mSession.openForRead(new Session.OpenRequest(mActivity.get()).setCallback(this));
        } else if (!this.mSession.isOpened()) {
            Logr.d(LOG_TAG, "No Session found, re-opening");
            this.mSession = new Session(mActivity.get());
            this.mSession.openForRead(
                    new Session.OpenRequest(mActivity.get())
                            .setPermissions(FACEBOOK_PERMISSIONS_LIST)
                            .setCallback(this));
        }
    }

    /**
     * Same flow as login, but the open request is tied to the fragment so the login result comes
     * back through it; the replacement session is still built from the weakly held Activity.
     */
    public void loginFromFragment(Fragment fragment) {
        Logr.d(LOG_TAG, "Stored Session State: " + this.mSession.getState().name());
        this.mSession.addCallback(this);

        if (this.mSession.getState() == SessionState.CREATED_TOKEN_LOADED) {
            this.mSession.openForRead(new Session.OpenRequest(fragment).setCallback(this));
        } else if (!this.mSession.isOpened()) {
            Logr.d(LOG_TAG, "No Session found, re-opening");
            this.mSession = new Session(mActivity.get());
            this.mSession.openForRead(
                    new Session.OpenRequest(fragment)
                            .setPermissions(FACEBOOK_PERMISSIONS_LIST)
                            .setCallback(this));
        }
    }

    public Session getSession() {
        return mSession;
    }

    public void requestPublishPermission() {
        // Requests publish_actions on the current session from the weakly held Activity.
        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mActivity.get(), "publish_actions");
        mSession.requestNewPublishPermissions(newPermissionsRequest);
    }


    /**
     * Posts the story to the user's feed and blocks on executeAndWait until the reply arrives, so
     * it must run off the UI thread; errors are only logged.
     */
    public void publishStorySync(String name, String caption, String description, String link, String picture) {
        if (mSession != null) {

            Bundle postParams = new Bundle();
            postParams.putString("name", name);
            postParams.putString("caption", caption);
            postParams.putString("description", description);
            postParams.putString("link", link);
            postParams.putString("picture", picture);

            Request request = new Request(
                    mSession,
                    "me/feed",
                    postParams,
                    HttpMethod.POST
            );

            Response response = request.executeAndWait();

            FacebookRequestError error = response.getError();
            if (error != null) {

                Logr.i("FACEBOOK", "error " + error);
            }

        }
    }

    public void publishStory(String name, String caption, String description, String link, String picture) {
        if (mSession != null) {
            Bundle postParams = new Bundle();
            postParams.putString("name", name);
            postParams.putString("caption", caption);
            postParams.putString("description", description);
            postParams.putString("link", link);
            postParams.putString("picture", picture);

            // The application context is taken up front so the toast callback does not rely on the
            // weakly held context still existing when the request completes; mContext must still
            // be alive at call time.
            final Context applicationContext = mContext.get().getApplicationContext();
            Request.Callback callback = new Request.Callback() {

                @Override
                public void onCompleted(Response response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Toast
                                .makeText(applicationContext,
                                        error.getErrorMessage(),
                                        Toast.LENGTH_SHORT)
                                .show();
                    } else {

                        Toast
                                .makeText(applicationContext,
                                        "Event shared to your Facebook feed",
                                        Toast.LENGTH_SHORT)
                                .show();

                    }

                }
            };

            Request request = new Request(mSession, "me/feed", postParams,
                    HttpMethod.POST, callback);

            // RequestAsyncTask runs the post in the background and invokes the callback
            // afterwards, which shows the error text or a success toast.
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }
    }


    /**
     * A cached token counts as valid even before the session is opened, so true does not mean
     * requests can run yet.
     */
    public boolean hasValidSession(Context context) {

        if (this.mSession != null) {
            Logr.d(LOG_TAG, "Session State: " + this.mSession.getState().name());
            if (mSession.getState() == SessionState.CREATED_TOKEN_LOADED) {
                return true;
            } else return mSession.isOpened();
        }
        return false;
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        Logr.d(LOG_TAG, "Session State: " + state.name());

        if (state.isOpened()) {
            if (this.mListener.get() != null) {
                this.mListener.get().onConnect();
            }
        } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
            if (this.mListener.get() != null) {
                this.mListener.get().onFail();
            }
        }
    }

    /**
     * Returns null without a valid session; with only a cached token it starts opening the session
     * before handing it to the new FacebookFriendsController.
     */
    public FacebookFriendsController getFriendsController(Activity activity) {
        FacebookFriendsController controller = null;
        if (hasValidSession(activity)) {
            if (!getSession().isOpened()) {
                getSession().openForRead(new Session.OpenRequest(activity).setCallback(this));
            }
            controller = new FacebookFriendsController(getSession());
        }
        return controller;
    }

    public void getMyFacebookProfile() {

        if (!getSession().isOpened()) {
            getSession().openForRead(new Session.OpenRequest(mActivity.get()).setCallback(this));
        }

        Bundle params = new Bundle();
        // The picture sizing sent here is not read back; onCompleted builds the avatar URL from
        // the id instead.
        params.putString("fields", "name,picture.type(normal).height(100).width(100)");


        // Passing this as callback routes the reply to onCompleted, and this is the only request
        // in the class that uses it.
        Request request = new Request(getSession(), "/me", params, HttpMethod.GET, this);

        request.executeAsync();
    }

    @Override
    public void onCompleted(Response response) {


        // If the reply carries no graph object, the lookup throws, the catch logs it and
        // onProfileLoad is not called.
        GraphObject graphObject = response.getGraphObject();
        try {
            JSONObject jsonUser = graphObject.getInnerJSONObject();
            Logr.d("com.dalderel.letsapp", jsonUser.toString());

            User person = new User();
            person.source = User.UserSource.FACEBOOK;
            person.name = jsonUser.optString("name");
            person.id = jsonUser.optString("id");
            person.avatar = new User.AvatarPhoto();
            // The avatar URL is derived from the id with a fixed 100 by 100 normal-size picture
            // request.
            person.avatar.url = "http://graph.facebook.com/" + person.id + "/picture?type=normal&width=100&height=100";


            if ((mListener != null) && (mListener.get() != null)) {
                mListener.get().onProfileLoad(person);
            }
        } catch (Exception ex) {
            Logr.e("com.dalderel.letsapp", ex.getMessage(), ex);
        }
    }

}
