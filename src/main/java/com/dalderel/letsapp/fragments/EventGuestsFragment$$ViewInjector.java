/*
 * Wires two toolbar buttons in EventGuestsFragment's view to its handlers through ButterKnife: the
 * left button calls finish and the right button calls inviteGuests. findRequiredView fails if
 * either id is missing from the view. reset does nothing because no fields are bound.
 */
package com.dalderel.letsapp.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.dalderel.letsapp.R;

public class EventGuestsFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final EventGuestsFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.bar_btn_left, "method 'finish'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    android.view.View p0) {
                target.finish();
            }
        });
        view = finder.findRequiredView(source, R.id.bar_btn_right, "method 'inviteGuests'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    android.view.View p0) {
                target.inviteGuests();
            }
        });
    }

    public static void reset(EventGuestsFragment target) {
    }
}
