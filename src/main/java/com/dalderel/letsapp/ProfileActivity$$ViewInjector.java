/*
 * Binds ProfileActivity's view fields and click handlers to the views found in a given source.
 * inject looks up each id through the finder, casts the result to the field's type and assigns it
 * to the target. It then attaches click listeners that forward to showFriends, showEvents and
 * toggleDrawer on the target. reset sets the seven view fields back to null and leaves the click
 * listeners on the views.
 */
package com.dalderel.letsapp;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalderel.letsapp.view.Toolbar;

public class ProfileActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.dalderel.letsapp.ProfileActivity target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the source; the description string names
    // the field or method in that failure.
    view = finder.findRequiredView(source, R.id.txt_display_name, "field 'displayNameTextView'");
    target.displayNameTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_email, "field 'emailTextView'");
    target.emailTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_friends_count, "field 'friendsCountTextView'");
    target.friendsCountTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_events_count, "field 'eventsCountTextView'");
    target.eventsCountTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.btn_friendship, "field 'friendshipButton'");
    target.friendshipButton = (Button) view;
    view = finder.findRequiredView(source, R.id.img_profile_photo, "field 'profileImageView'");
    target.profileImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = (Toolbar) view;
    // The shared view variable is reused here; these three views are kept in no field and are
    // looked up only to attach click listeners.
    view = finder.findRequiredView(source, R.id.view_friends, "method 'showFriends'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View view) {
          // target is final so the anonymous listener can capture it; each click calls the
          // activity's package-visible method directly.
          target.showFriends();
        }
      });
    view = finder.findRequiredView(source, R.id.view_events, "method 'showEvents'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View view) {
          target.showEvents();
        }
      });
    view = finder.findRequiredView(source, R.id.bar_btn_left, "method 'toggleDrawer'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View view) {
          target.toggleDrawer();
        }
      });
  }

  /**
   * Only fields are cleared; the listeners attached in inject stay on their views and still point
   * at the target.
   */
  public static void reset(com.dalderel.letsapp.ProfileActivity target) {
    target.displayNameTextView = null;
    target.emailTextView = null;
    target.friendsCountTextView = null;
    target.eventsCountTextView = null;
    target.friendshipButton = null;
    target.profileImageView = null;
    target.mToolbar = null;
  }
}
