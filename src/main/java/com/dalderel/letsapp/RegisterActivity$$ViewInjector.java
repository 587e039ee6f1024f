/*
 * Looks up the name, email and password fields in a RegisterActivity and stores them on it.
 * findRequiredView fails, naming the field, when a view is missing, and reset nulls all three
 * fields.
 */
package com.dalderel.letsapp;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

public class RegisterActivity$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final RegisterActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edtxt_name, "field 'mNameEditText'");
    target.mNameEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.edtxt_email, "field 'mEmailEditText'");
    target.mEmailEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.edtxt_password, "field 'mPasswordEditText'");
    target.mPasswordEditText = (EditText) view;
  }

  public static void reset(RegisterActivity target) {
    // Nulling the fields drops the activity's references to the views.
    target.mNameEditText = null;
    target.mEmailEditText = null;
    target.mPasswordEditText = null;
  }
}
