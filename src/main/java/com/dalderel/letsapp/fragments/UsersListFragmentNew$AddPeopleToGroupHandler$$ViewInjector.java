/*
 * Binds the view with id lyt in the given source so that a click calls addPeopleToGroup on the
 * handler; reset clears nothing.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class UsersListFragmentNew$AddPeopleToGroupHandler$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final UsersListFragmentNew.AddPeopleToGroupHandler target, Object source) {
    View view;
    // A required lookup; the description names the bound method for the lookup's use if lyt cannot
    // be found.
    view = finder.findRequiredView(source, R.id.lyt, "method 'addPeopleToGroup'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.addPeopleToGroup();
        }
      });
  }

  public static void reset(UsersListFragmentNew.AddPeopleToGroupHandler target) {
  }
}
