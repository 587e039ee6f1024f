/*
 * Binds seven views of CreateEventStep4Fragment's layout to its fields. It also attaches click
 * listeners that call the fragment's handlers for repeat, description, chat, photo delete, photo
 * pick and event creation. The last three click targets are wired to methods only and are not
 * stored in fields. reset nulls the seven bound fields.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class CreateEventStep4Fragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.dalderel.letsapp.fragments.CreateEventStep4Fragment target, Object source) {
    View view;
    // Bindings that are fields only, like this one, get no listener; the fragment reads or updates
    // these views directly.
    view = finder.findRequiredView(source, R.id.swtchr_upload_photo, "field 'mViewSwitcher'");
    target.mViewSwitcher = (ViewSwitcher) view;
    view = finder.findRequiredView(source, R.id.img_event_photo, "field 'mImageView'");
    target.mImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.edtxt_event_name, "field 'mEventNameTextView'");
    target.mEventNameTextView = (TextView) view;
    // Each click flips the repeat selection and can open the interval dialog.
    view = finder.findRequiredView(source, R.id.btn_enable_repeats, "field 'mEventRepeatSet' and method 'onToggleEventRepeat'");
    target.mEventRepeatSet = (TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onToggleEventRepeat();
        }
      });
    // The pick-photo label is bound only for its styled text; taps on the photo area go through
    // lyt_pick_photo instead.
    view = finder.findRequiredView(source, R.id.btn_pick_photo, "field 'mPickPhotoButton'");
    target.mPickPhotoButton = (TextView) view;
    view = finder.findRequiredView(source, R.id.btn_add_description, "field 'mEventDescription' and method 'addDescription'");
    target.mEventDescription = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.addDescription();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_enable_chat, "field 'mEventEnableChatSet' and method 'onToggleEnableChat'");
    target.mEventEnableChatSet = (TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onToggleEnableChat();
        }
      });
    // From here on, views are wired to methods only, so the fragment keeps no reference to them
    // and reset has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.btn_delete, "method 'removePhoto'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.removePhoto();
        }
      });
    view = finder.findRequiredView(source, R.id.lyt_pick_photo, "method 'pickPhoto'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.pickPhoto();
        }
      });
    // Creating the event hands the typed name to the host activity.
    view = finder.findRequiredView(source, R.id.btn_create_event, "method 'createEvent'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.createEvent();
        }
      });
  }
  public static void reset(com.dalderel.letsapp.fragments.CreateEventStep4Fragment target) {
    target.mViewSwitcher = null;
    target.mImageView = null;
    target.mEventNameTextView = null;
    target.mEventRepeatSet = null;
    target.mPickPhotoButton = null;
    target.mEventDescription = null;
    target.mEventEnableChatSet = null;
  }
}
