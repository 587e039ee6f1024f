/*
 * Binds a SettingsActivity to its views: inject looks up each view by resource id in the given
 * source through the ButterKnife finder, casts it into the matching field of the target, and
 * attaches click listeners that forward to the target's handler methods. reset later nulls those
 * same fields. inject must run after the views exist and before anything reads the fields.
 */
package com.dalderel.letsapp;

import android.view.View;

import butterknife.ButterKnife;

public class SettingsActivity$$ViewInjector {
  /**
   * Each lookup is required: if an id is absent, the finder fails with the description string,
   * which names the field or method. A layout missing any of these ids therefore breaks inject,
   * and a cast throws if a view's type differs from its field.
   */
  public static void inject(ButterKnife.Finder finder, final com.dalderel.letsapp.SettingsActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.chk_setting_connect_facebook, "field 'mConnectFacebookCheckbox'");
    target.mConnectFacebookCheckbox = (android.widget.CompoundButton) view;
    view = finder.findRequiredView(source, R.id.chk_setting_sound, "field 'mEnableSoundCheckbox'");
    target.mEnableSoundCheckbox = (android.widget.CompoundButton) view;
    view = finder.findRequiredView(source, R.id.chk_setting_show_friends, "field 'mShowFriendsCheckbox'");
    target.mShowFriendsCheckbox = (android.widget.CompoundButton) view;
    view = finder.findRequiredView(source, R.id.chk_setting_show_events, "field 'mShowEventsCheckbox'");
    target.mShowEventsCheckbox = (android.widget.CompoundButton) view;
    view = finder.findRequiredView(source, R.id.chk_setting_add_to_calendar, "field 'mAddToCalendarCheckbox'");
    target.mAddToCalendarCheckbox = (android.widget.CompoundButton) view;
    view = finder.findRequiredView(source, R.id.btn_change_password, "field 'mChangePasswordButton' and method 'changePassword'");
    target.mChangePasswordButton = (android.widget.Button) view;
    // The anonymous listener captures the final target, so each click calls straight into the
    // activity's handler.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0) {
          target.changePassword();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_tell_friend, "field 'mTellFriend' and method 'tellfriend'");
    target.mTellFriend = (android.widget.Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0) {
          target.tellfriend();
        }
      });
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = (com.dalderel.letsapp.view.Toolbar) view;
    view = finder.findRequiredView(source, R.id.btn_logout, "field 'mLogoutButton' and method 'logout'");
    target.mLogoutButton = (android.widget.Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0) {
          target.logout();
        }
      });
    // The two toolbar buttons get only listeners and no fields, so toggleDrawer and submitChanges
    // are reached by click alone.
    view = finder.findRequiredView(source, R.id.bar_btn_left, "method 'toggleDrawer'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0) {
          target.toggleDrawer();
        }
      });
    view = finder.findRequiredView(source, R.id.bar_btn_right, "method 'submitChanges'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0) {
          target.submitChanges();
        }
      });
  }

  /**
   * Clears the same nine fields that inject set; the click listeners stay attached to their views.
   */
  public static void reset(SettingsActivity target) {
    target.mConnectFacebookCheckbox = null;
    target.mEnableSoundCheckbox = null;
    target.mShowFriendsCheckbox = null;
    target.mShowEventsCheckbox = null;
    target.mAddToCalendarCheckbox = null;
    target.mChangePasswordButton = null;
    target.mTellFriend = null;
    target.mToolbar = null;
    target.mLogoutButton = null;
  }
}
