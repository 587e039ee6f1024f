/*
 * Wires EditEventStep3Fragment's three views into its fields and click handlers. The place text
 * and the add-suggestion button both lead to pickEventPlace, and the voting button to
 * toggleVotingEnabled; reset clears the fields again.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class EditEventStep3Fragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final EditEventStep3Fragment target, Object source) {
    View view;
    // findRequiredView fails if the id is missing from the layout, and the string names the field
    // and method in that error.
    view = finder.findRequiredView(source, R.id.btn_enable_voting, "field 'mEnableVotingView' and method 'toggleVotingEnabled'");
    target.mEnableVotingView = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.toggleVotingEnabled();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_add_suggestion, "field 'mAddSuggestionView' and method 'pickEventPlace'");
    target.mAddSuggestionView = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.pickEventPlace();
        }
      });
    // Cast to TextView, so btn_set_place must be a TextView or a subclass of it.
    view = finder.findRequiredView(source, R.id.btn_set_place, "field 'mEventPlaceTextView' and method 'pickEventPlace'");
    target.mEventPlaceTextView = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.pickEventPlace();
        }
      });
  }

  /**
   * Clears only the field references; the listeners remain on the views.
   */
  public static void reset(EditEventStep3Fragment target) {
    target.mEnableVotingView = null;
    target.mAddSuggestionView = null;
    target.mEventPlaceTextView = null;
  }
}
