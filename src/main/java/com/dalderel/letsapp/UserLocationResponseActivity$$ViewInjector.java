/*
 * Binds the views of a UserLocationResponseActivity. inject finds the required toolbar view in
 * source and stores it in mToolbar, and it makes the left bar button call finish when clicked.
 * reset sets mToolbar back to null.
 */
package com.dalderel.letsapp;

import android.view.View;

import butterknife.ButterKnife;

import com.dalderel.letsapp.view.Toolbar;

public class UserLocationResponseActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.dalderel.letsapp.UserLocationResponseActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = (Toolbar) view;
    view = finder.findRequiredView(source, R.id.bar_btn_left, "method 'finish'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        android.view.View p0
      ) {
        target.finish();
      }
    });
  }

  public static void reset(com.dalderel.letsapp.UserLocationResponseActivity target) {
    target.mToolbar = null;
  }
}
