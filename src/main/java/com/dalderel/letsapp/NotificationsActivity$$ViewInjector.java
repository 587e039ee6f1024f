/*
 * Attaches a click listener to btn_drawer that calls the activity's toggleDrawer; reset has no
 * fields to clear.
 */
package com.dalderel.letsapp;

import android.view.View;

import butterknife.ButterKnife;

public class NotificationsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final NotificationsActivity target, Object source) {
    View view;
    // Fails if the layout has no btn_drawer view.
    view = finder.findRequiredView(source, R.id.btn_drawer, "method 'toggleDrawer'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.toggleDrawer();
        }
      });
  }

  public static void reset(NotificationsActivity target) {
  }
}
