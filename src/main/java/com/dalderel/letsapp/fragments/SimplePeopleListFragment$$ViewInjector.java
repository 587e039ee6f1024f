/*
 * Binds the list view and empty-text view of SimplePeopleListFragment from a layout by id; a
 * missing required view makes findRequiredView fail with the quoted field name. reset nulls both
 * fields.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class SimplePeopleListFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.dalderel.letsapp.fragments.SimplePeopleListFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lst_people, "field 'mPeopleListView'");
    target.mPeopleListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.txt_empty_list, "field 'mEmptyTextView'");
    target.mEmptyTextView = (TextView) view;
  }

  public static void reset(com.dalderel.letsapp.fragments.SimplePeopleListFragment target) {
    target.mPeopleListView = null;
    target.mEmptyTextView = null;
  }
}
