/*
 * Binds a PeoplePickerActivityNew's views by storing the required search field in mSearchEditText
 * and making the done button call finishSelection on click. It must run after setContentView.
 * reset drops the stored field reference.
 */
package com.dalderel.letsapp;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

public class PeoplePickerActivityNew$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PeoplePickerActivityNew target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edtxt_search, "field 'mSearchEditText'");
    target.mSearchEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.btn_done, "method 'finishSelection'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.finishSelection();
        }
      });
  }

  public static void reset(PeoplePickerActivityNew target) {
    target.mSearchEditText = null;
  }
}
