/*
 * Binds the voting screen's views at runtime: inject looks up the required items layout and stores
 * it in the activity's field, then wires the toolbar's left button to call goBack; reset clears
 * the stored layout reference.
 */
package com.dalderel.letsapp;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

public class LocationVotingActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.dalderel.letsapp.LocationVotingActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lyt_voting_items, "field 'mItemsLayout'");
    target.mItemsLayout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.bar_btn_left, "method 'goBack'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.goBack();
        }
      });
  }

  public static void reset(com.dalderel.letsapp.LocationVotingActivity target) {
    target.mItemsLayout = null;
  }
}
