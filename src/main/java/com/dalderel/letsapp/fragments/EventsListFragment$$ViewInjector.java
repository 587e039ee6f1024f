/*
 * Binds the events fragment's views from its root view: the swipe-refresh layout and the events
 * list are required, while the first-time create button is optional. reset clears the two view
 * fields so the fragment stops holding those views.
 */
package com.dalderel.letsapp.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class EventsListFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final EventsListFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.swipe_refresh, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = (SwipeRefreshLayout) view;
    view = finder.findRequiredView(source, R.id.lst_events, "field 'mEventsListView'");
    target.mEventsListView = (ListView) view;
    // The button may be absent from the layout, so findOptionalView can return null and the click
    // listener is attached only when the button exists; a click calls createEvent on the fragment.
    view = finder.findOptionalView(source, R.id.btn_create_event_first_time);
    if (view != null) {
      view.setOnClickListener(
        new View.OnClickListener() {
          @Override public void onClick(
            View p0
          ) {
            target.createEvent();
          }
        });
    }
  }

  public static void reset(EventsListFragment target) {
    target.mSwipeRefreshLayout = null;
    target.mEventsListView = null;
  }
}
