/*
 * Binds the add-group footer row of UsersListFragment to its AddGroupHandler. inject looks up the
 * flipper and the name field, then wires three click listeners that forward to the handler's
 * methods; reset clears the two view fields. Each lookup passes the id and a text naming the field
 * or method, which findRequiredView uses in its error when the view is missing.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ViewAnimator;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class UsersListFragment$AddGroupHandler$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final UsersListFragment.AddGroupHandler target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.flpr, "field 'mViewFlipper'");
    target.mViewFlipper = (ViewAnimator) view;
    view = finder.findRequiredView(source, R.id.edtxt_new_group_name, "field 'mNewGroupNameEditText'");
    target.mNewGroupNameEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.btn_ok_add_group, "method 'createGroup'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.createGroup();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_cancel_add_group, "method 'cancelNewGroup'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.cancelNewGroup();
        }
      });
    // R.id.lyt is the whole row, and tapping it opens the name editor through activateNewGroup.
    view = finder.findRequiredView(source, R.id.lyt, "method 'activateNewGroup'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.activateNewGroup();
        }
      });
  }

  /**
   * Only the two injected fields are cleared; the click listeners stay on their views.
   */
  public static void reset(UsersListFragment.AddGroupHandler target) {
    target.mViewFlipper = null;
    target.mNewGroupNameEditText = null;
  }
}
