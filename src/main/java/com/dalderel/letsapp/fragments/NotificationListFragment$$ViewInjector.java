/*
 * Binds NotificationListFragment's list view and swipe-refresh layout from an inflated layout into
 * its fields, and clears them again.
 */
package com.dalderel.letsapp.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import butterknife.ButterKnife;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.dalderel.letsapp.R;

public class NotificationListFragment$$ViewInjector {
    /**
     * Each view is fetched with findRequiredView and then cast to the field's type, so a layout
     * view of another class fails here with ClassCastException.
     */
    public static void inject(ButterKnife.Finder finder, final NotificationListFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.lst_notifications, "field 'mLstNotifications'");
        target.mLstNotifications = (DynamicListView) view;
        view = finder.findRequiredView(source, R.id.swipe_refresh, "field 'mSwipeRefreshLayout'");
        target.mSwipeRefreshLayout = (SwipeRefreshLayout) view;
    }

    /**
     * Undoes inject by nulling both fields.
     */
    public static void reset(NotificationListFragment target) {
        target.mLstNotifications = null;
        target.mSwipeRefreshLayout = null;
    }
}
