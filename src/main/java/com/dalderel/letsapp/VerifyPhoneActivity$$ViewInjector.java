/*
 * Binds VerifyPhoneActivity's views. inject finds each required view in source and casts it to its
 * field type. For four of the views, it also sets a click listener that calls the matching
 * activity method: pickCountryCode, enterMobileNumber, cancel or sendCode. reset sets all seven
 * fields back to null.
 */
package com.dalderel.letsapp;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

public class VerifyPhoneActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.dalderel.letsapp.VerifyPhoneActivity target, Object source) {
    View view;
    // The country-code field is a TextView that also acts as a button. Clicking it opens the
    // country picker instead of taking typed input.
    view = finder.findRequiredView(source, R.id.edt_country_code, "field 'mCountryCodeEditText' and method 'pickCountryCode'");
    target.mCountryCodeEditText = (TextView) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        android.view.View p0 
      ) {
        target.pickCountryCode();
      }
    });
    // The mobile-number and code fields get no listeners. Their text is read only when the enter
    // or send button is clicked.
    target.mMobileNumberEditText = (EditText) finder.findRequiredView(source, R.id.edt_mobile_number, "field 'mMobileNumberEditText'");
    view = finder.findRequiredView(source, R.id.btn_enter_mobile_number, "field 'mEnterMobileNumberButton' and method 'enterMobileNumber'");
    target.mEnterMobileNumberButton = (Button) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        android.view.View p0 
      ) {
        target.enterMobileNumber();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_cancel, "field 'mCancelButton' and method 'cancel'");
    target.mCancelButton = (Button) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        android.view.View p0 
      ) {
        target.cancel();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_send_request_code, "field 'mSendRequestCodeButton' and method 'sendCode'");
    target.mSendRequestCodeButton = (Button) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        android.view.View p0 
      ) {
        target.sendCode();
      }
    });
    target.mCodeEditText = (EditText) finder.findRequiredView(source, R.id.edt_code, "field 'mCodeEditText'");
    // The number holder is kept as a plain View, because the activity only changes its visibility.
    view = finder.findRequiredView(source, R.id.holder_mobile_number, "field 'mMobileNumberHolder'");
    target.mMobileNumberHolder = view;
  }

  /**
   * Only the fields are cleared. The click listeners set in inject stay on the views.
   */
  public static void reset(com.dalderel.letsapp.VerifyPhoneActivity target) {
    target.mCountryCodeEditText = null;
    target.mMobileNumberEditText = null;
    target.mEnterMobileNumberButton = null;
    target.mCancelButton = null;
    target.mSendRequestCodeButton = null;
    target.mCodeEditText = null;
    target.mMobileNumberHolder = null;
  }
}
