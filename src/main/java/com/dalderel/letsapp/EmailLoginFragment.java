/*
 * Email and password login screen, which also offers resend-verification, password reset and
 * registration. Button taps and the keyboard's done or enter action check the fields, then hand a
 * request to ApiRouter tagged with REQ_LOGIN, REQ_RESEND_VERIFICATION or REQ_RESET_PASSWORD.
 * Replies come back through the ResponseListener callbacks and are routed by that tag. A loading
 * overlay is shown while a request runs. A login reply stores tokens in Session and then opens
 * either the events screens or phone verification.
 */
package com.dalderel.letsapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.IntentCompat;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.util.Logr;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class EmailLoginFragment extends Fragment implements TextView.OnEditorActionListener, ResponseListener {

    /**
     * These ids travel with each ApiRouter request and come back in onSuccess and onFailure, where
     * they choose how the reply is handled.
     */
    final static int REQ_LOGIN = 1;
    final static int REQ_RESEND_VERIFICATION = 2;
    final static int REQ_RESET_PASSWORD = 3;

    @InjectView(R.id.edtxt_email)
    EditText mEmailEditText;
    @InjectView(R.id.edtxt_password)
    EditText mPasswordEditText;
    /**
     * Starts as the "email" argument, or "" when there are no arguments; sendLoginRequest then
     * replaces it with the typed email.
     */
    private String mEmail;

    public EmailLoginFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getActivity().getLayoutInflater().inflate(R.layout.frgmt_email_login, container, false);
        ButterKnife.inject(this, view);

        // Lets the keyboard's done or enter action on the password field submit the login.
        mPasswordEditText.setOnEditorActionListener(this);
        mEmail = getArguments() != null ? getArguments().getString("email") : "";
        // The current visibility goes through setUserVisibleHint, whose guard only does keyboard
        // work once both an activity and a view are present.
        this.setUserVisibleHint(this.isVisible());
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getActivity() != null && getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (isVisibleToUser) {
                // Clearing focus before requesting it again makes the email field take focus
                // afresh, so the keyboard can be shown for it.
                mEmailEditText.clearFocus();
                mEmailEditText.requestFocus();
                imm.showSoftInput(mEmailEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The action is consumed for IME_ACTION_DONE or for any enter key event, both down and up.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            handled = true;
            // Login is sent only when there is no key event (the soft keyboard's done) or on the
            // key's non-down event. So one hardware enter press sends a single request, from its
            // release, not two.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                sendLoginRequest();
            }
        }
        return handled;
    }

    /**
     * The checks run in order: empty email, badly formed email, then empty password. The first
     * failure marks its field with an error and returns, so no request is made and no overlay is
     * shown.
     */
    void sendLoginRequest() {
        Logr.d("com.dalderel.letsapp", "Verifying Code");
        mEmail = mEmailEditText.getText().toString();
        if (mEmail.isEmpty()) {
            mEmailEditText.setError(getString(R.string.err_email_empty));
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
            mEmailEditText.setError(getString(R.string.err_email_invalid));
            return;
        }

        String password = mPasswordEditText.getText().toString();
        if (password.isEmpty()) {
            mPasswordEditText.setError(getString(R.string.err_password_empty));
            return;
        }
        ApiRouter.postLogin(REQ_LOGIN, mEmail, password, this, getActivity());
        // The overlay stays up until a reply callback hides it; after a verified login it is left
        // up while the next screens start.
        getView().findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
    }

    /**
     * Builds a back stack with EventsActivity at the bottom, and on first run
     * MyFriendsListActivity on top of it. A missing "first_run" preference counts as true. The
     * flag is set to false after one use, so the friends screen appears only on the first login.
     */
    void onLoginSucceeded() {
        Intent feedIntent = new Intent(getActivity(), EventsActivity.class);
        ComponentName cn = feedIntent.getComponent();
        IntentCompat.makeRestartActivityTask(cn).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Intent friendsIntent = new Intent(getActivity(), MyFriendsListActivity.class);
        TaskStackBuilder builder = TaskStackBuilder.create(getActivity())
                .addNextIntent(feedIntent);
        boolean firstInstall = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("first_run", true);
        if (firstInstall) {
            builder.addNextIntent(friendsIntent);
            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putBoolean("first_run", false).apply();
        }
        builder.startActivities();
    }

    @OnClick(R.id.btn_login)
    void onLoginPressed() {
        // Each action hides the keyboard and drops focus from both fields before checking them, so
        // errors show on the fields without the keyboard covering them.
        hideSoftKeyboard(getView());
        mEmailEditText.clearFocus();
        mPasswordEditText.clearFocus();
        sendLoginRequest();
    }

    @OnClick(R.id.btn_resend)
    void onResendConfirmationPressed() {
        hideSoftKeyboard(getView());
        mEmailEditText.clearFocus();
        mPasswordEditText.clearFocus();
        resendVerificationEmail();
    }

    @OnClick(R.id.btn_reset)
    void onResetPasswordPressed() {
        hideSoftKeyboard(getView());
        mEmailEditText.clearFocus();
        mPasswordEditText.clearFocus();
        resetPassword();
    }

    @OnClick(R.id.btn_register)
    void onRegisterPressed() {
        Intent registerActivity = new Intent(getActivity(), RegisterActivity.class);
        startActivity(registerActivity);
    }

    /**
     * Only checks that the email is not empty, with no format check, unlike sendLoginRequest.
     */
    private void resendVerificationEmail() {
        Logr.d("com.dalderel.letsapp", "Verifying Code");
        String email = mEmailEditText.getText().toString();
        if (email.isEmpty()) {
            mEmailEditText.setError(getString(R.string.err_email_empty));
            return;
        }
        ApiRouter.postResendVerificationEmail(REQ_RESEND_VERIFICATION, email, this, getActivity());
        getView().findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
    }

    /**
     * Sends a reset request for the typed email. As with resend, only an empty email is rejected
     * before the request goes out.
     */
    private void resetPassword() {

        String email = mEmailEditText.getText().toString();
        if (email.isEmpty()) {
            mEmailEditText.setError(getString(R.string.err_email_empty));
            return;
        }
        ApiRouter.postResetPassword(REQ_RESET_PASSWORD, email, this, getActivity());
        getView().findViewById(R.id.lyt_loading).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart(int id, String url, LoadingTaskUiParams properties) {

    }

    @Override
    public void onSuccess(int id, String url, String response, LoadingTaskUiParams properties, boolean isFromCache) {

        switch (id) {
            case REQ_LOGIN:
                JSONObject jsonResponse;
                boolean is_verified = false;
                try {
                    jsonResponse = new JSONObject(response);
                    // only the user part is logged, the response also carries the tokens
                    Logr.v("JSON", String.valueOf(jsonResponse.optJSONObject("user")));
                    // A missing "user", "@context" or "is_verified" key throws JSONException and
                    // falls into the catch below.
                    is_verified = jsonResponse.getJSONObject("user").getJSONObject("@context").getBoolean("is_verified");
                    // The argument list reads both tokens before the call is made, so
                    // Session.login runs only when all required keys were found. Both verified and
                    // unverified users are logged in before the branch.
                    Session.login(getActivity().getApplicationContext(),
                            jsonResponse.getString("access_token"),
                            jsonResponse.getString("refresh_token"),
                            is_verified);
                    if (is_verified) {
                        onLoginSucceeded();
                    } else {
                        gotoVerificationScreen();
                    }
                } catch (JSONException e) {
                    // The raw response and the exception go to Crashlytics; the overlay is hidden
                    // and a generic retry message is shown.
                    Crashlytics.log(response);
                    Crashlytics.logException(e);
                    getView().findViewById(R.id.lyt_loading).setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.err_please_try_again), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQ_RESEND_VERIFICATION:
                getView().findViewById(R.id.lyt_loading).setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Verification sent, please check your email", Toast.LENGTH_SHORT).show();
                break;
            case REQ_RESET_PASSWORD:
                getView().findViewById(R.id.lyt_loading).setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Please check your email to reset your password", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * makeRestartActivityTask clears the current task, so VerifyPhoneActivity becomes its root and
     * back does not return to this login screen.
     */
    public void gotoVerificationScreen() {
        Intent feedIntent = new Intent(getActivity(), VerifyPhoneActivity.class);
        ComponentName cn = feedIntent.getComponent();
        Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainIntent);
    }

    @Override
    public void onFailure(int id, String url, String response, int responseCode, LoadingTaskUiParams properties, boolean isFromCache) {
        switch (id) {
            case REQ_LOGIN:
                getView().findViewById(R.id.lyt_loading).setVisibility(View.GONE);
                // A 401 means the server rejected the credentials; every other status gets the
                // generic retry message.
                switch (responseCode) {
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        Toast.makeText(getActivity(), getString(R.string.err_credentials_incorrect), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(getActivity(), getString(R.string.err_please_try_again), Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            case REQ_RESEND_VERIFICATION:
            case REQ_RESET_PASSWORD:
                getView().findViewById(R.id.lyt_loading).setVisibility(View.GONE);
                String error = getString(R.string.err_please_try_again);
                // Uses the server's "error_messages_sentence" when the body is JSON carrying it,
                // and keeps the generic message when the key is absent. A body that cannot be
                // parsed switches to a fixed message. The finally block shows a toast in every
                // case.
                try {
                    JSONObject re = new JSONObject(response);
                    error = re.optString("error_messages_sentence", error);
                } catch (Exception e) {
                    error = "An error has occured, please check your details and try again.";
                } finally {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    @Override
    public void onFinish(int id, String url, String response, int responseCode, LoadingTaskUiParams properties, boolean isFromCache) {

    }

    /**
     * Uses the fragment's root view, which is only available while the view exists.
     */
    protected void hideSoftKeyboard(View view) {
        hideSoftKeyboard(getActivity(), view);
    }

    /**
     * Hides the keyboard for the window that the view belongs to, then clears that view's focus.
     */
    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    /**
     * Creates the fragment with no arguments, so the stored email starts out as "".
     */
    public static EmailLoginFragment newInstance() {
        return new EmailLoginFragment();
    }

}
