/*
 * Connects a DateVotingActivity to its views: inject finds the required bar_btn_left view in the
 * source and makes each click on it call the target's goBack, while reset leaves the target
 * unchanged.
 */
package com.dalderel.letsapp;

import android.view.View;

import butterknife.ButterKnife;

public class DateVotingActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final DateVotingActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.bar_btn_left, "method 'goBack'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.goBack();
        }
      });
  }

  public static void reset(DateVotingActivity target) {
  }
}
