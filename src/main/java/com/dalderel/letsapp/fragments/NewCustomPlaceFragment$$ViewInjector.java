/*
 * Connects NewCustomPlaceFragment to its view: inject looks up the required bar_btn_right view in
 * source and sends each of its clicks to finishEntry on the target, while reset has no bindings to
 * clear.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class NewCustomPlaceFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.dalderel.letsapp.fragments.NewCustomPlaceFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.bar_btn_right, "method 'finishEntry'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.finishEntry();
        }
      });
  }

  public static void reset(com.dalderel.letsapp.fragments.NewCustomPlaceFragment target) {
  }
}
