/*
 * Binds the add-people footer row of UsersListFragment: a click anywhere on R.id.lyt calls the
 * handler's addPeopleToGroup. The handler holds no injected views, so reset has nothing to clear.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class UsersListFragment$AddPeopleToGroupHandler$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final UsersListFragment.AddPeopleToGroupHandler target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lyt, "method 'addPeopleToGroup'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.addPeopleToGroup();
        }
      });
  }

  public static void reset(UsersListFragment.AddPeopleToGroupHandler target) {
  }
}
