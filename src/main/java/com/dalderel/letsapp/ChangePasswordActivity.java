/*
 * Screen that takes the old password, a new password and its confirmation, checks them locally,
 * and then submits all three through Api. While the request runs, a progress dialog blocks the
 * screen. ResponseSubscriber closes it on either outcome, then finishes with a toast on success or
 * shows an alert crouton on error.
 */
package com.dalderel.letsapp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dalderel.letsapp.api.Api;
import com.dalderel.letsapp.api.ObservableHelper;
import com.dalderel.letsapp.view.Toolbar;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import retrofit.client.Response;

import rx.Subscriber;

public class ChangePasswordActivity extends BaseAuthenticatedActivity {

    @InjectView(R.id.edtxt_password)
    EditText mNewPasswordEditText;
    @InjectView(R.id.edtxt_old_password)
    EditText mOldPasswordEditText;
    @InjectView(R.id.edtxt_password_confirmation)
    EditText mNewPasswordConfirmationEditText;
    @InjectView(R.id.toolbar)
    Toolbar mToolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_change_password);

        super.onCreate(savedInstanceState);

        // Must follow setContentView, because the injected views are looked up in the layout set
        // above.
        ButterKnife.inject(this);

        mToolbar.setBackgroundColor(ChangePasswordActivity.this.getResources().getColor(R.color.palette_more));
        mToolbar.setTitleTextColor(ChangePasswordActivity.this.getResources().getColor(R.color.palette_more_complement));
        mToolbar.setTitle("Change Password");
        // The left button is the one the injector wires to cancel(); making it visible with a
        // label is what exposes that action.
        mToolbar.getLeftButton().setVisibility(View.VISIBLE);
        mToolbar.getLeftButton().setText("Cancel");
        mToolbar.getLeftButton().setTextColor(Color.WHITE);
    }

    @OnClick(R.id.bar_btn_left)
    void cancel() {
        finish();
    }

    @Override
    public boolean isSlidingProfileEnabled() {
        return false;
    }

    @OnClick(R.id.btn_change_password)
    protected void changePassword() {

        // Blank checks use the trimmed text, so "   " counts as empty. The values actually sent
        // are not trimmed, though, so "  abc " is sent with its spaces.
        if (mOldPasswordEditText.getText().toString().trim().length() == 0) {
            Crouton.showText(this, "Old Password can't be empty.", Style.ALERT);
        }
        else if (mNewPasswordEditText.getText().toString().trim().length() == 0) {
            Crouton.showText(this, "New Password can't be empty.", Style.ALERT);
        }
        else if (!mNewPasswordEditText.getText().toString().equals(mNewPasswordConfirmationEditText.getText().toString())) {
            Crouton.showText(this, "New Password and Password confirmation don't match.", Style.ALERT);
        }
        else {
            showProgressDialog("Changing Password","...");
            // ObservableHelper receives the activity along with the request, and
            // ResponseSubscriber handles the result.
            ObservableHelper.subscribe(this,
                    Api.with(this).postLogin().changePassword(mOldPasswordEditText.getText().toString(),
                            mNewPasswordEditText.getText().toString(), mNewPasswordConfirmationEditText.getText().toString()),
                    new ResponseSubscriber());
        }
    }

    /**
     * Each terminal path dismisses the progress dialog, since the dialog is non-cancelable and
     * would otherwise stay up.
     */
    private class ResponseSubscriber extends Subscriber<Response> {

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            dismissProgressDialog();
            // Any error, including a failed request, shows this same message about the old
            // password.
            Crouton.showText(ChangePasswordActivity.this, "Error changing password, please make sure your old password is correct.", Style.ALERT);
        }

        @Override
        public void onNext(Response response) {
            dismissProgressDialog();
            Toast.makeText(ChangePasswordActivity.this, "password changed successfully", Toast.LENGTH_SHORT).show();
            // Closing the screen after success means onCompleted has nothing left to do.
            finish();
        }

    }

}
