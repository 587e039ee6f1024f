/*
 * Registration screen: the user enters a name, email and password, and validation starts from the
 * register button or the keyboard's done/enter key. Fields are checked in order and only the first
 * failure is marked. When all pass, a progress dialog opens and the register request goes out
 * tagged REQ_REGISTER. The activity is also the listener for the reply: success closes the screen,
 * and failure shows the server's error sentence or a generic message.
 */
package com.dalderel.letsapp;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.dalderel.letsapp.api.ApiRouter;
import com.dalderel.letsapp.data.LoadingTaskUiParams;
import com.dalderel.letsapp.net.ResponseListener;
import com.dalderel.letsapp.parser.ErrorParser;

public class RegisterActivity extends BaseNonauthenticatedActivity implements View.OnClickListener, ResponseListener, TextView.OnEditorActionListener {

    @InjectView(R.id.edtxt_name)
    EditText mNameEditText;

    @InjectView(R.id.edtxt_email) EditText mEmailEditText;

    @InjectView(R.id.edtxt_password)
    EditText mPasswordEditText;

    /**
     * The callbacks compare against this id and ignore replies to any other request.
     */
    private static final int REQ_REGISTER = 0xA2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.inject(this);

        // Draws a fixed ARGB colour over the main layout's background.
        findViewById(R.id.lyt_main).getBackground().setColorFilter(0xd252c8cc, PorterDuff.Mode.SRC_ATOP);
        // Only the password field, the last one, submits from the keyboard.
        mPasswordEditText.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                validateFieldsAndRegister();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Matches either the soft keyboard's done action or a hardware enter key.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // Soft Input(actionId) or Hardware(event) Enter Key pressed
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                // Submits only when there is no event or on a non-down action. A hardware press
                // sends down and then up, so it submits once.
                validateFieldsAndRegister();
            }
            // Returns true for both down and up so the enter key is consumed either way.
            return true;
        }
        return false;
    }

    private void validateFieldsAndRegister() {
        String name = mNameEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        // Example: a name of only spaces fails here. The name is trimmed, but the email and
        // password are checked as typed.
        if (name.trim().isEmpty()) {
            mNameEditText.setError("Name can't be empty");
        } else {
            String email = mEmailEditText.getText().toString();
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                mEmailEditText.setError("Invalid email address");
            } else {
                // Counts raw characters, spaces included: seven characters are refused and eight
                // pass.
                if (password.length() < 8) {
                    mPasswordEditText.setError("Password should be at least 8 characters long.");
                } else {
                    showProgressDialog("Connecting", "Registering New User");
                    // The password is passed twice, once as the password and once as its
                    // confirmation.
                    ApiRouter.postRegisterUser(REQ_REGISTER, name, email, password, password, this, this);
                }
            }
        }
    }

    @Override
    public void onStart(int requestId, String url, LoadingTaskUiParams uiParams) {

    }

    @Override
    public void onFinish(int requestId, String url, String responseString, int responseCode, LoadingTaskUiParams uiParams, boolean isFromCache) {

    }

    @Override
    public void onSuccess(int requestId, String url, String responseString, LoadingTaskUiParams uiParams, boolean isFromCache) {
        if (requestId != REQ_REGISTER) {
            return;
        }
        // Closes the dialog opened in validateFieldsAndRegister before the screen finishes.
        dismissProgressDialog();
        finish();
    }

    @Override
    public void onFailure(int requestId, String url, String responseString, int responseCode, LoadingTaskUiParams uiParams, boolean isFromCache) {
        if (requestId != REQ_REGISTER) {
            return;
        }
        dismissProgressDialog();
        // Any exception while parsing or reading the error falls back to the generic message.
        try {
            ErrorParser.MateegyError error = ErrorParser.parseError(responseString);
            Toast.makeText(this, error.errorSentence, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Unknown error occured, please try again", Toast.LENGTH_SHORT).show();
        }
    }
}
