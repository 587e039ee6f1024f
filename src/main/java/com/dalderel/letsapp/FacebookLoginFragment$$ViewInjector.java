/*
 * Binds the login button of FacebookLoginFragment: inject looks up btn_facebook_login in the
 * source and routes its clicks to loginWithFacebook, while reset has no fields to clear.
 */
package com.dalderel.letsapp;

import android.view.View;

import butterknife.ButterKnife;

public class FacebookLoginFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final FacebookLoginFragment target, Object source) {
    View view;
    // findRequiredView throws if the button is missing, and the string names the bound method in
    // that error.
    view = finder.findRequiredView(source, R.id.btn_facebook_login, "method 'loginWithFacebook'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.loginWithFacebook();
        }
      });
  }

  public static void reset(FacebookLoginFragment target) {
  }
}
