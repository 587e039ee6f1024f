/*
 * Binds ChangePasswordActivity's toolbar and three password fields by resource id and connects two
 * click targets to its cancel and changePassword methods. inject has to run after the activity's
 * content view is set, because each findRequiredView call looks the id up in that hierarchy.
 */
package com.dalderel.letsapp;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.dalderel.letsapp.view.Toolbar;

public class ChangePasswordActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ChangePasswordActivity target, Object source) {
    View view;
    // The description string names the field or method that needed the view, and is used in the
    // error raised when the id is not found.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = (Toolbar) view;
    view = finder.findRequiredView(source, R.id.edtxt_password, "field 'mNewPasswordEditText'");
    target.mNewPasswordEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.edtxt_old_password, "field 'mOldPasswordEditText'");
    target.mOldPasswordEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.edtxt_password_confirmation, "field 'mNewPasswordConfirmationEditText'");
    target.mNewPasswordConfirmationEditText = (EditText) view;
    // The toolbar's left button becomes the cancel control; the activity shows it and labels it
    // "Cancel".
    view = finder.findRequiredView(source, R.id.bar_btn_left, "method 'cancel'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.cancel();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_change_password, "method 'changePassword'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.changePassword();
        }
      });
  }
  /**
   * Only the view fields are nulled; click listeners already attached to the views stay in place.
   */
  public static void reset(ChangePasswordActivity target) {
    target.mToolbar = null;
    target.mNewPasswordEditText = null;
    target.mOldPasswordEditText = null;
    target.mNewPasswordConfirmationEditText = null;
  }
}
