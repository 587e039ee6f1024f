/*
 * Binds a click on the btn_create_event view to the handler's createEvent; the handler keeps no
 * view fields, so reset has nothing to clear.
 */
package com.dalderel.letsapp;

import android.view.View;

import butterknife.ButterKnife;

public class ProfileSlidingMenuFragment$CreateEventHandler$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final ProfileSlidingMenuFragment.CreateEventHandler target, Object source) {
    View view;
    // The search starts from source, which is the list row view passed in by the adapter's
    // getView.
    view = finder.findRequiredView(source, R.id.btn_create_event, "method 'createEvent'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.createEvent();
        }
      });
  }

  public static void reset(ProfileSlidingMenuFragment.CreateEventHandler target) {
  }
}
