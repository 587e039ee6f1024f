/*
 * Fills LauncherActivity's two bound fields, casting the pager view to ExtendedViewPager, and
 * reset sets both back to null. findRequiredView throws on a missing id and names the field in its
 * message.
 */
package com.dalderel.letsapp;

import android.view.View;

import butterknife.ButterKnife;

import com.dalderel.lib.view.ExtendedViewPager;

public class LauncherActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, LauncherActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pgr, "field 'mViewPager'");
    target.mViewPager = (ExtendedViewPager) view;
    view = finder.findRequiredView(source, R.id.lyt_main, "field 'mMainLayout'");
    target.mMainLayout = view;
  }

  public static void reset(LauncherActivity target) {
    target.mViewPager = null;
    target.mMainLayout = null;
  }
}
