/*
 * Fills an events-list row holder's view fields from a row view. The location and guest-count
 * TextViews are required, while the other six fields are looked up as optional and stay null when
 * the row layout lacks them. reset nulls all eight fields.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class EventsListFragment$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final EventsListFragment.ViewHolder target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.img_event_photo);
    target.eventImage = (ImageView) view;
    view = finder.findOptionalView(source, R.id.img_event_icon);
    target.eventIcon = (ImageView) view;
    view = finder.findOptionalView(source, R.id.img_host_photo);
    target.hostImage = (ImageView) view;
    view = finder.findOptionalView(source, R.id.txt_event_name);
    target.eventName = (TextView) view;
    // The third argument names the field in the error that findRequiredView raises when the view
    // is missing from the row.
    view = finder.findRequiredView(source, R.id.txt_event_location, "field 'eventLocation'");
    target.eventLocation = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_event_guests_count, "field 'eventGuestCount'");
    target.eventGuestCount = (TextView) view;
    // The date view is stored in the eventTime field, so the field name and the view id differ
    // here.
    view = finder.findOptionalView(source, R.id.txt_event_date);
    target.eventTime = (TextView) view;
    view = finder.findOptionalView(source, R.id.txt_event_details);
    target.eventDetails = (TextView) view;
  }

  public static void reset(EventsListFragment.ViewHolder target) {
    target.eventImage = null;
    target.eventIcon = null;
    target.hostImage = null;
    target.eventName = null;
    target.eventLocation = null;
    target.eventGuestCount = null;
    target.eventTime = null;
    target.eventDetails = null;
  }
}
