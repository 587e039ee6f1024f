/*
 * Inflates a layout holding an expandable list and a progress view, and lets callers switch
 * between showing one or the other.
 */
package com.dalderel.letsapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.dalderel.letsapp.R;

/**
 * A fragment showing an ExpandableListView, or a progress indicator while the list is not shown (like ListFragment).
 */
public class ExpandableListFragment extends Fragment {

    /**
     * Set in onCreateView. The three public methods use these views, so calling them before the
     * view exists throws NullPointerException.
     */
    private ExpandableListView mList;
    private View mProgressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_expandable_list, container, false);
        mList = (ExpandableListView) view.findViewById(R.id.base_expandable_list);
        mProgressView = view.findViewById(R.id.base_list_progress);
        return view;
    }

    public ExpandableListView getExpandableListView() {
        return mList;
    }

    public void setListAdapter(ExpandableListAdapter adapter) {
        mList.setAdapter(adapter);
    }

    public void setListShown(boolean shown) {
        // After each call exactly one of the two views is visible: true shows the list, false the
        // progress view.
        mList.setVisibility(shown ? View.VISIBLE : View.GONE);
        mProgressView.setVisibility(shown ? View.GONE : View.VISIBLE);
    }
}
