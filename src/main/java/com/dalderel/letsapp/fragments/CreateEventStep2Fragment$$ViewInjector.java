/*
 * Finds the four controls of the second creation step by id, stores them in the fragment's fields
 * and wires each one's clicks to a handler. reset sets all four fields back to null.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class CreateEventStep2Fragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CreateEventStep2Fragment target, Object source) {
    View view;
    // Every lookup is required, so a layout lacking any of these ids fails here with an error
    // quoting the description string.
    view = finder.findRequiredView(source, R.id.btn_enable_voting, "field 'mEnableVotingView' and method 'toggleVotingEnabled'");
    target.mEnableVotingView = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.toggleVotingEnabled();
        }
      }
    );
    // The add-suggestion button and the date label both call pickEventTime, so either one opens
    // the same date-then-time flow.
    view = finder.findRequiredView(source, R.id.btn_add_suggestion, "field 'mAddSuggestionView' and method 'pickEventTime'");
    target.mAddSuggestionView = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.pickEventTime();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.btn_set_date, "field 'mEventDateTextView' and method 'pickEventTime'");
    target.mEventDateTextView = (TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.pickEventTime();
        }
      }
    );
    // The reminder control is cast to TextView, so the view with this id in the layout must be
    // one.
    view = finder.findRequiredView(source, R.id.btn_enable_reminders, "field 'mEventReminderSet' and method 'onToggleEventReminder'");
    target.mEventReminderSet = (TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onToggleEventReminder();
        }
      }
    );
  }

  public static void reset(CreateEventStep2Fragment target) {
    target.mEnableVotingView = null;
    target.mAddSuggestionView = null;
    target.mEventDateTextView = null;
    target.mEventReminderSet = null;
  }
}
