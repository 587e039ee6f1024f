/*
 * Binds the four @InjectView fields of FoursquarePlaceSearchFragment to views found in a given
 * source, and clears them again.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

/**
 * Provides static methods for injecting a Butter Knife target.
 */
public class FoursquarePlaceSearchFragment$$ViewInjector {
  /**
   * findRequiredView fails when an id is missing from the source; the text names the field for
   * that error.
   */
  public static void inject(ButterKnife.Finder finder, FoursquarePlaceSearchFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edtxt_search_query, "field 'edtxtSearchQuery'");
    target.edtxtSearchQuery = (EditText) view;
    view = finder.findRequiredView(source, R.id.btn_search, "field 'mSearchButton'");
    target.mSearchButton = (Button) view;
    view = finder.findRequiredView(source, R.id.prgrs_search, "field 'prgrsLoading'");
    // prgrsLoading is a plain View, so no cast is needed.
    target.prgrsLoading = view;
    view = finder.findRequiredView(source, R.id.lst_places, "field 'lstPlaces'");
    target.lstPlaces = (ListView) view;
  }

  /**
   * Nulls each bound field so the fragment no longer holds its views.
   */
  public static void reset(FoursquarePlaceSearchFragment target) {
    target.edtxtSearchQuery = null;
    target.mSearchButton = null;
    target.prgrsLoading = null;
    target.lstPlaces = null;
  }
}
