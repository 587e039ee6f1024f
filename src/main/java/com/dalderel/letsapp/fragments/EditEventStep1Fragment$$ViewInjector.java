/*
 * Binds EditEventStep1Fragment's three views by id into its fields and routes each view's click to
 * the matching fragment method; reset clears those fields again.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class EditEventStep1Fragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final EditEventStep1Fragment target, Object source) {
    View view;
    // findRequiredView fails when the id is absent; the description string names the field and
    // method in that failure.
    view = finder.findRequiredView(source, R.id.btn_guests_can_invite, "field 'mGuestsCanInviteView' and method 'toggleGuestsCanInvite'");
    target.mGuestsCanInviteView = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.toggleGuestsCanInvite();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_pick_category, "field 'mCategoryTextView' and method 'pickCategory'");
    target.mCategoryTextView = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.pickCategory();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_event_guests, "field 'mGuestsTextView' and method 'addGuests'");
    target.mGuestsTextView = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.addGuests();
        }
      });
  }

  /**
   * Only the field references are cleared; the click listeners set in inject stay on the views.
   */
  public static void reset(EditEventStep1Fragment target) {
    target.mGuestsCanInviteView = null;
    target.mCategoryTextView = null;
    target.mGuestsTextView = null;
  }
}
