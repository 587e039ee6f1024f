/*
 * Binds the location button in a guest list row to GuestViewHolder.sendLocationRequest through
 * ButterKnife. Each click acts on whatever guest the holder carries at that moment. reset does
 * nothing because no fields are stored.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class EventGuestsFragment$GuestViewHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final EventGuestsFragment.GuestViewHolder target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.btn_wuat, "method 'sendLocationRequest'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    android.view.View p0) {
                target.sendLocationRequest();
            }
        });
    }

    public static void reset(EventGuestsFragment.GuestViewHolder target) {
    }
}
