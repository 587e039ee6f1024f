/*
 * Connects the edit-profile screen's views and click handlers to an EditProfileActivity. inject
 * looks up each required view in the given source, stores the toolbar, both name fields and the
 * photo view in the activity's fields, and routes clicks on the photo, the save button and the
 * left bar button to the activity's methods. reset clears the stored view fields afterwards.
 */
package com.dalderel.letsapp;

import android.view.View;

import butterknife.ButterKnife;

public class EditProfileActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final EditProfileActivity target, Object source) {
    View view;
    // Each lookup passes a description of the binding, which the finder uses to name the binding
    // if the id is missing from the layout.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = (com.dalderel.letsapp.view.Toolbar) view;
    view = finder.findRequiredView(source, R.id.edtxt_first_name, "field 'mFirstNameEditText'");
    target.mFirstNameEditText = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.edtxt_last_name, "field 'mLastNameEditText'");
    target.mLastNameEditText = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.img_profile_photo, "field 'mProfileImageView' and method 'pickProfilePhoto'");
    target.mProfileImageView = (android.widget.ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.pickProfilePhoto();
        }
      });
    // The save and left bar buttons are bound for clicks only, so the activity keeps no field for
    // them.
    view = finder.findRequiredView(source, R.id.btn_save, "method 'updateProfile'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.updateProfile();
        }
      });
    view = finder.findRequiredView(source, R.id.bar_btn_left, "method 'cancel'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.cancel();
        }
      });
  }

  /**
   * Only the four view fields are nulled; the click listeners stay attached to their views.
   */
  public static void reset(EditProfileActivity target) {
    target.mToolbar = null;
    target.mFirstNameEditText = null;
    target.mLastNameEditText = null;
    target.mProfileImageView = null;
  }
}
