/*
 * Binds MyProfileActivity's annotated fields and click handlers to views in the inflated layout,
 * and can clear them again. inject looks up each view id through the Finder, casts it to the
 * field's declared type and stores it on the target. It then attaches click listeners that forward
 * to the activity's handler methods. reset only nulls the field references. inject must run after
 * the layout is set, since every lookup is required.
 */
package com.dalderel.letsapp;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalderel.letsapp.view.Toolbar;

public class MyProfileActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MyProfileActivity target, Object source) {
    View view;
    // findRequiredView fails instead of returning null when the id is absent, and the quoted
    // description names the field or method in that failure message. The cast that follows fails
    // if the layout uses a different view class.
    view = finder.findRequiredView(source, R.id.txt_display_name, "field 'displayNameTextView'");
    target.displayNameTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_email, "field 'emailTextView'");
    target.emailTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_friends_count, "field 'friendsCountTextView'");
    target.friendsCountTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_events_count, "field 'eventsCountTextView'");
    target.eventsCountTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_profile_photo, "field 'profileImageView'");
    target.profileImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.lyt_profile_details, "field 'coverLayout'");
    target.coverLayout = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = (Toolbar) view;
    view = finder.findRequiredView(source, R.id.lyt_loading, "field 'mLoadingView'");
    target.mLoadingView = view;
    view = finder.findRequiredView(source, R.id.bar_btn_left, "method 'toggleDrawer'");
    // Each listener ignores the clicked view and only calls the matching target method.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.toggleDrawer();
        }
      });
    view = finder.findRequiredView(source, R.id.bar_btn_right, "method 'editProfile'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.editProfile();
        }
      });
    view = finder.findRequiredView(source, R.id.view_friends, "method 'showFriends'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.showFriends();
        }
      });
    view = finder.findRequiredView(source, R.id.view_events, "method 'showEvents'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.showEvents();
        }
      });
  }

  /**
   * The click listeners stay attached to their views; only the eight field references are dropped.
   */
  public static void reset(MyProfileActivity target) {
    target.displayNameTextView = null;
    target.emailTextView = null;
    target.friendsCountTextView = null;
    target.eventsCountTextView = null;
    target.profileImageView = null;
    target.coverLayout = null;
    target.mToolbar = null;
    target.mLoadingView = null;
  }
}
