/*
 * Binds a click on the lyt_profile view to the fragment's gotoProfile; reset has nothing to clear
 * because no view is kept on the target.
 */
package com.dalderel.letsapp;

import android.view.View;

import butterknife.ButterKnife;

public class ProfileSlidingMenuFragment$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final ProfileSlidingMenuFragment target, Object source) {
    View view;
    // The description names the bound method in the error raised when the view is missing.
    view = finder.findRequiredView(source, R.id.lyt_profile, "method 'gotoProfile'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.gotoProfile();
        }
      });
  }

  public static void reset(ProfileSlidingMenuFragment target) {
  }
}
