/*
 * Binds the views of EventDetailsActivity's layout to its fields and wires its click handlers to
 * the activity's methods. EventDetailsActivity calls ButterKnife.inject(this) right after
 * setContentView, which leads to inject here, so every id below must exist in the layout that is
 * set at that moment. inject fills sixteen fields and attaches six click listeners. reset clears
 * the same sixteen fields and leaves the listeners on the views.
 */
package com.dalderel.letsapp;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalderel.lib.view.ExtendedViewPager;

public class EventDetailsActivity$$ViewInjector {
  /**
   * Each lookup goes through the finder against source, which for an activity is the activity
   * itself, then casts the found view to the field's declared type; a view of another class would
   * fail at that cast.
   */
  public static void inject(ButterKnife.Finder finder, final EventDetailsActivity target, Object source) {
    View view;
    // ButterKnife's findRequiredView throws if the id is absent; the quoted text names the field
    // or method so that error points at the binding that failed.
    view = finder.findRequiredView(source, R.id.img_event_photo, "field 'mEventImage'");
    target.mEventImage = (ImageView) view;
    view = finder.findRequiredView(source, R.id.txt_event_name, "field 'mEventNameTextView'");
    target.mEventNameTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.imgView_foreground, "field 'foreground'");
    target.foreground = view;
    view = finder.findRequiredView(source, R.id.txt_event_tag_line, "field 'mEventTagLineTextView'");
    target.mEventTagLineTextView = (TextView) view;
    // The guest-count view is both stored in a field and made clickable, so this one lookup serves
    // the field and showGuests.
    view = finder.findRequiredView(source, R.id.txt_guests_count, "field 'mGuestsCountTextView' and method 'showGuests'");
    target.mGuestsCountTextView = (TextView) view;
    // The anonymous listener holds the final target reference, so each click calls the activity
    // instance that was injected, not whichever one is current.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.showGuests();
        }
      });
    view = finder.findRequiredView(source, R.id.txt_event_place_title, "field 'mEventPlaceTitleTextView'");
    target.mEventPlaceTitleTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_event_place_subtitle, "field 'mEventPlaceSubtitleTextView'");
    target.mEventPlaceSubtitleTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_event_date_title, "field 'mEventDateTitleTextView'");
    target.mEventDateTitleTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_event_date_subtitle, "field 'mEventDateSubtitleTextView'");
    target.mEventDateSubtitleTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.img_event_category, "field 'mEventCategoryImageView'");
    target.mEventCategoryImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.pgr_rsvp, "field 'mRsvpViewPager'");
    target.mRsvpViewPager = (ExtendedViewPager) view;
    view = finder.findRequiredView(source, R.id.txt_rsvp, "field 'mRsvpTextView'");
    target.mRsvpTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.txt_swiping_rsvp, "field 'mSwipingRsvpTextView'");
    target.mSwipingRsvpTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.view_dummy_1, "field 'mPage1View'");
    target.mPage1View = view;
    view = finder.findRequiredView(source, R.id.view_dummy_2, "field 'mPage3View'");
    target.mPage3View = view;
    view = finder.findRequiredView(source, R.id.swipe_refresh, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = (SwipeRefreshLayout) view;
    // The place, comments, date, menu and info views only get listeners; no field keeps them, so
    // reset has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.lyt_event_place, "method 'onEventPlaceClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onEventPlaceClick();
        }
      });
    view = finder.findRequiredView(source, R.id.lyt_event_comments, "method 'openEventComments'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.openEventComments();
        }
      });
    view = finder.findRequiredView(source, R.id.lyt_event_date, "method 'onEventDateClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onEventDateClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_menu, "method 'toggleOverflowMenu'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.toggleOverflowMenu();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_info, "method 'infoClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.infoClick();
        }
      });
  }

  /**
   * Nulls exactly the fields set in inject, so the activity stops holding those views; listeners
   * already set on the views are not removed.
   */
  public static void reset(EventDetailsActivity target) {
    target.mEventImage = null;
    target.mEventNameTextView = null;
    target.foreground = null;
    target.mEventTagLineTextView = null;
    target.mGuestsCountTextView = null;
    target.mEventPlaceTitleTextView = null;
    target.mEventPlaceSubtitleTextView = null;
    target.mEventDateTitleTextView = null;
    target.mEventDateSubtitleTextView = null;
    target.mEventCategoryImageView = null;
    target.mRsvpViewPager = null;
    target.mRsvpTextView = null;
    target.mSwipingRsvpTextView = null;
    target.mPage1View = null;
    target.mPage3View = null;
    target.mSwipeRefreshLayout = null;
  }
}
