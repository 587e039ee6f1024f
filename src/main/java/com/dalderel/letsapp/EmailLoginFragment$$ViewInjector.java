/*
 * Connects the email login layout to an EmailLoginFragment. inject finds the email and password
 * fields in the given source view and stores them in the fragment. It also wires the login,
 * resend, reset and register buttons to the matching fragment methods. reset clears only the two
 * stored field references.
 */
package com.dalderel.letsapp;

import android.view.View;

import butterknife.ButterKnife;

public class EmailLoginFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final EmailLoginFragment target, Object source) {
    View view;
    // The description passed with each lookup names the field or method, so a missing id is
    // reported against the binding that needs it.
    view = finder.findRequiredView(source, R.id.edtxt_email, "field 'mEmailEditText'");
    target.mEmailEditText = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.edtxt_password, "field 'mPasswordEditText'");
    target.mPasswordEditText = (android.widget.EditText) view;
    // All four buttons are bound for clicks alone; none is kept in a field.
    view = finder.findRequiredView(source, R.id.btn_login, "method 'onLoginPressed'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onLoginPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_resend, "method 'onResendConfirmationPressed'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onResendConfirmationPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_reset, "method 'onResetPasswordPressed'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onResetPasswordPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_register, "method 'onRegisterPressed'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onRegisterPressed();
        }
      });
  }

  /**
   * The button listeners set up by inject are not removed here.
   */
  public static void reset(EmailLoginFragment target) {
    target.mEmailEditText = null;
    target.mPasswordEditText = null;
  }
}
