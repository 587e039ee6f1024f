/*
 * Binds EventsActivity's drawer button: inject finds the required btn_drawer view in the source
 * and sets a click listener that calls target.toggleDrawer(), while reset changes nothing.
 */
package com.dalderel.letsapp;

import android.view.View;

import butterknife.ButterKnife;

public class EventsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.dalderel.letsapp.EventsActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_drawer, "method 'toggleDrawer'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.toggleDrawer();
        }
      });
  }

  public static void reset(com.dalderel.letsapp.EventsActivity target) {
  }
}
