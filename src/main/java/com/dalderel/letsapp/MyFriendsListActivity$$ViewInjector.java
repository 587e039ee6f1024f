/*
 * Binds the friends activity's views and buttons to it once its layout has been inflated. inject
 * looks up each id through the finder. It stores the search box, header switcher and group-name
 * text in the target's fields, and gives three buttons listeners that call the target's
 * toggleDrawer, backToAllGroups and tellfriend. reset clears only the three stored fields.
 */
package com.dalderel.letsapp;

import android.view.View;

import butterknife.ButterKnife;

public class MyFriendsListActivity$$ViewInjector {
  /**
   * Each lookup passes a description of its binding, so a missing id is reported by the field or
   * method it was meant for. The single view local is reused for every lookup.
   */
  public static void inject(ButterKnife.Finder finder, final com.dalderel.letsapp.MyFriendsListActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edtxt_search, "field 'mSearchEditText'");
    target.mSearchEditText = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.swtchr_header, "field 'mHeaderViewSwitcher'");
    target.mHeaderViewSwitcher = (android.widget.ViewSwitcher) view;
    view = finder.findRequiredView(source, R.id.txt_group_name, "field 'mGroupNameTextView'");
    target.mGroupNameTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.btn_drawer, "method 'toggleDrawer'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.toggleDrawer();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_back_to_all_groups, "method 'backToAllGroups'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.backToAllGroups();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_add_friend, "method 'tellfriend'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.tellfriend();
        }
      });
  }

  /**
   * The click listeners set by inject stay attached to their views; only the field references
   * become null.
   */
  public static void reset(com.dalderel.letsapp.MyFriendsListActivity target) {
    target.mSearchEditText = null;
    target.mHeaderViewSwitcher = null;
    target.mGroupNameTextView = null;
  }
}
