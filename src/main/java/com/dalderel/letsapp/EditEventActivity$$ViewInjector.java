/*
 * Binds the views of an EditEventActivity layout to its fields and wires its click handlers, and
 * ButterKnife runs it when the activity calls inject. Each view is looked up by id with
 * findRequiredView, cast to the field's type and stored, or given a listener that forwards the
 * click to a method on the target. reset clears the fields again.
 */
package com.dalderel.letsapp;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dalderel.letsapp.view.Toolbar;

public class EditEventActivity$$ViewInjector {
  /**
   * Every lookup is required, so a layout lacking any of these ids makes injection fail instead of
   * leaving a field null. The quoted text names the field or method in that failure.
   */
  public static void inject(ButterKnife.Finder finder, final EditEventActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pgr, "field 'mViewPager'");
    target.mViewPager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = (Toolbar) view;
    view = finder.findRequiredView(source, R.id.txt_steps_hint, "field 'mStepsHintTextView'");
    target.mStepsHintTextView = (TextView) view;
    // Each step button gets an anonymous listener that ignores the clicked view and calls the
    // matching gotoStep method, which moves the pager to that page.
    view = finder.findRequiredView(source, R.id.btn_step_1, "method 'gotoStep1'");

    view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
              android.view.View p0) {

            target.gotoStep1();

          }

        }
        );

    view = finder.findRequiredView(source, R.id.btn_step_2, "method 'gotoStep2'");

    view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
              android.view.View p0) {

            target.gotoStep2();

          }

        }
        );

    view = finder.findRequiredView(source, R.id.btn_step_3, "method 'gotoStep3'");

    view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
              android.view.View p0) {

            target.gotoStep3();

          }

        }
        );

    view = finder.findRequiredView(source, R.id.btn_step_4, "method 'gotoStep4'");

    view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
              android.view.View p0) {

            target.gotoStep4();

          }

        }
        );

    view = finder.findRequiredView(source, R.id.bar_btn_left, "method 'goBack'");

    view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
              android.view.View p0) {

            target.goBack();

          }

        }
        );

    view = finder.findRequiredView(source, R.id.bar_btn_right, "method 'goForward'");

    view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
              android.view.View p0) {

            target.goForward();

          }

        }
        );
    // The four step buttons that received click listeners are looked up again and collected in
    // order, so list index 0 to 3 matches pager page 0 to 3.
    target.mVirtualTabs = ButterKnife.Finder.listOf(finder.findRequiredView(source, R.id.btn_step_1, "mVirtualTabs"), finder.findRequiredView(source, R.id.btn_step_2, "mVirtualTabs"), finder.findRequiredView(source, R.id.btn_step_3, "mVirtualTabs"), finder.findRequiredView(source, R.id.btn_step_4, "mVirtualTabs"));

  }

  /**
   * Only the fields are cleared; the listeners set in inject stay on their views.
   */
  public static void reset(EditEventActivity target) {
    target.mViewPager = null;
    target.mToolbar = null;
    target.mStepsHintTextView = null;
    target.mVirtualTabs = null;

  }
}
