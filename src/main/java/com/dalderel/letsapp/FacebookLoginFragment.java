/*
 * Logs a user in through Facebook and exchanges the Facebook session for the app's own tokens. A
 * tap on the button starts the Facebook login through FacebookController, and the login result is
 * forwarded to the session in onActivityResult. onConnect then asks for the profile once per tap,
 * and onProfileLoad posts the Facebook id and access token to the social-login endpoint. onSuccess
 * stores the returned tokens with Session.login and moves on to the app or to phone verification.
 * Failures close the Facebook session so that the next tap starts over.
 */
package com.dalderel.letsapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.IntentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Response;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.data.gson.User;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.social.facebook.FacebookController;
import com.dalderel.letsapp.util.Logr;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Fragment that logs the user in with a Facebook account.
 */
public class FacebookLoginFragment extends Fragment implements Request.Callback, FacebookController.FacebookSessionListener, ResponseListener {
    /**
     * Request id passed to ApiRouter.postSocialLogin and matched in onSuccess and onFailure to
     * recognise the social-login response.
     */
    private static final int REQ_SOCIAL_LOGIN = 2611;

    /**
     * Created in onCreateView, so it is null until the view exists; the null checks in the click,
     * result and connect handlers rely on that.
     */
    private FacebookController mFacebook;
    /**
     * Guards onConnect so that the profile is requested only on the first connect after a tap;
     * loginWithFacebook resets it to true.
     */
    private boolean mIsFirstConnect = true;


    public static FacebookLoginFragment newInstance() {
        return new FacebookLoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.frgmt_facebook_login, container, false);
        ButterKnife.inject(this, view);

        // Connecting to Facebook
        mFacebook = new FacebookController(getActivity(), this);
        // Close any active Facebook session so that a fresh login is made
        if (mFacebook.hasValidSession(getActivity()) && mFacebook.getSession() != null)
            mFacebook.getSession().closeAndClearTokenInformation();

        // Check if Activity is visible to hide keyboard if needed
        setUserVisibleHint(isVisible());

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook login screen reports back through this fragment, and the session needs this
        // result to complete the login it started.
        if (null != mFacebook && mFacebook.getSession() != null)
            mFacebook.getSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("UnusedDeclaration")
    @OnClick(R.id.btn_facebook_login)
    void loginWithFacebook() {
        // Resetting the flag lets a retry after a failure fetch the profile again.
        mIsFirstConnect = true;
        if (mFacebook != null)
            mFacebook.loginFromFragment(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hides the keyboard when this fragment becomes visible to the user,
        // e.g. when swiping from the Email Login page to this page in a ViewPager.
        if (getActivity() != null && getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when the fragment becomes visible; becoming hidden
            // leaves it alone.
            if (isVisibleToUser) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }

    /**
     * Starts a back stack with EventsActivity at the bottom and, on the first run only,
     * MyFriendsListActivity on top of it, so Back from the friends list lands on the events. The
     * first_run preference counts as true when unset and is written false once the friends list
     * has been queued, so later logins go straight to the events.
     */
    public void continueToApp() {
        /* Create the intent for the bottom layer, it is the explicit Back Button destination */
        Intent feedIntent = new Intent(this.getActivity(), EventsActivity.class);
        ComponentName cn = feedIntent.getComponent();
        Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Intent friendsIntent = new Intent(this.getActivity(), MyFriendsListActivity.class);

        TaskStackBuilder builder = TaskStackBuilder.create(this.getActivity())
                .addNextIntent(feedIntent);

        final String PREFERENCE_FIRST_RUN = "first_run";
        boolean firstInstall = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getBoolean(PREFERENCE_FIRST_RUN, true);
        if (firstInstall) {
            builder.addNextIntent(friendsIntent);
            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .edit()
                    .putBoolean(PREFERENCE_FIRST_RUN, false)
                    .apply();
        }

        // startActivities launches the whole stack at once, and the last intent added is the one
        // shown.
        builder.startActivities();
    }

    /**
     * Opens VerifyPhoneActivity as the root of a fresh task: makeRestartActivityTask sets the
     * new-task and clear-task flags, so the login screens are removed and Back cannot return to
     * them.
     */
    public void gotoVerificationScreen() {
        /* Create the intent for the bottom layer, it is the explicit Back Button destination */
        Intent feedIntent = new Intent(this.getActivity(), VerifyPhoneActivity.class);
        ComponentName cn = feedIntent.getComponent();
        Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(mainIntent);
    }


    //-------------------------------//
    //-------------------------------//
    // Implementing Facebook Request.Callback OnComplete method
    @Override
    public void onCompleted(Response response) {

    }

    //-------------------------------//
    //-------------------------------//
    // Implementing FacebookController Listeners Interface
    @Override
    public void onFail() {
        // The button keeps its click listener here, so the user can simply tap again after this
        // toast.
        Toast.makeText(
                getActivity(),
                "Sorry, an error occurred trying to login using your Facebook account, please contact us if the problem persists."
                , Toast.LENGTH_SHORT
        ).show();
    }
    @Override
    public void onConnect() {
        // Every connect after the first one for the same tap is ignored, so the profile request
        // and the backend login run once per tap.
        if (mIsFirstConnect) {
            if (mFacebook != null) {
                mFacebook.getMyFacebookProfile();
            }
            mIsFirstConnect = false;
        }
    }
    @Override
    public void onProfileLoad(User person) {
        if (person != null) {
            // Removing the click listener blocks a second login while the backend request is
            // running; onFailure restores it by injecting again.
            Button facebookButton = (Button) getView().findViewById(R.id.btn_facebook_login);
            facebookButton.setOnClickListener(null);
            facebookButton.setText(getString(R.string.msg_facebook_connected, person.name));

            submitChanges(person);
        } else {
            // A null profile leaves the button active, so the user can tap again.
            Toast.makeText(
                    getActivity(),
                    "There was an error loading your Facebook profile, please try again.",
                    Toast.LENGTH_SHORT
            ).show();

            // Closing and invalidating the session as it will no longer be valid
            if (mFacebook != null) {
                mFacebook.getSession().closeAndClearTokenInformation();
            }
        }
    }

    //-------------------------------//
    //-------------------------------//
    // Helper Methods
    private void submitChanges(User person) {
        // Skips silently on a null user or when no session is open, since the access token and
        // application id both come from the session.
        if (person != null) {
            if (mFacebook != null && mFacebook.getSession() != null) {
                // From here on, crash reports carry the user's email, Facebook id and login
                // method.
                Crashlytics.setUserEmail(person.email);
                Crashlytics.setString("facebook_uid", person.id);
                Crashlytics.setString("login_method", "facebook");
                // Sends the provider name, Facebook user id, session token and app id; the answer
                // comes back to this fragment's onSuccess or onFailure with id REQ_SOCIAL_LOGIN.
                ApiRouter.postSocialLogin(
                        REQ_SOCIAL_LOGIN,
                        "facebook",
                        person.id,
                        mFacebook.getSession().getAccessToken(),
                        mFacebook.getSession().getApplicationId(),
                        this,
                        getActivity()
                );
            }
        }
    }

    //-------------------------------//
    //-------------------------------//
    // Implementing ResponseListener Interface.
    @Override
    public void onStart(int id, String url, LoadingTaskUiParams properties) {}

    @Override
    public void onFailure(int id, String url, String response, int responseCode, LoadingTaskUiParams properties, boolean isFromCache) {
        // Only the social-login id is handled; any other id falls through with no effect.
        switch (id) {
            case REQ_SOCIAL_LOGIN:
                Toast.makeText(getActivity(), "Sorry, an error occurred trying to login, please try again", Toast.LENGTH_SHORT).show();
                Crashlytics.logException(new Exception("Error signing in a Facebook user to LetsApp, " +
                        "Response Code:" + responseCode + ", Response: " + response
                ));
                // a fresh login is made on the next tap of the login button
                mFacebook.getSession().closeAndClearTokenInformation();
                // Running the view injection again sets the button's click listener once more,
                // undoing its removal in onProfileLoad so the user can retry.
                ButterKnife.inject(this, getView());
                break;
        }
    }
    @Override
    public void onSuccess(int id, String url, String response, LoadingTaskUiParams properties, boolean isFromCache) {
        if (id == REQ_SOCIAL_LOGIN) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                boolean is_verified = jsonResponse.getJSONObject("user").getJSONObject("@context").getBoolean("is_verified");
                Session.login(
                        getActivity().getApplicationContext(),
                        jsonResponse.getString("access_token"),
                        jsonResponse.getString("refresh_token"),
                        is_verified
                );
                Toast.makeText(getActivity(), "Signed in successfully.", Toast.LENGTH_SHORT).show();

                // Go to phone verification page or the actual app depending on the user's verification status
                if (is_verified) {
                    continueToApp();
                } else {
                    gotoVerificationScreen();
                }
            } catch (JSONException e) {
                Crashlytics.logException(e);
                Logr.e("com.dalderel.letsapp", e.getMessage(), e);
                // A body that cannot be parsed is reported as a failure with code 200, so the user
                // sees the error toast and the session is reset just as for an HTTP error.
                onFailure(id, url, response, HttpURLConnection.HTTP_OK, properties, isFromCache);
            }
        }
    }
    @Override
    public void onFinish(int id, String url, String response, int responseCode, LoadingTaskUiParams properties, boolean isFromCache) {}

}
