/*
 * Lets the user pick a place from one of two pages in a swipeable pager: page 0 holds a place
 * search fragment and page 1 a list of custom places. The adapter creates each fragment on first
 * request and keeps it in an activity field, so later requests for the same page return that same
 * instance. Two header buttons route through onClick, which marks the pressed button selected,
 * clears the other one and moves the pager to the matching page.
 */
package com.dalderel.letsapp;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;

import com.dalderel.letsapp.fragments.CustomPlacesListFragment;
import com.dalderel.letsapp.fragments.FoursquarePlaceSearchFragment;

public class PlacePickerActivity extends BaseAuthenticatedActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    ViewPager mViewPager;
    FragmentPagerAdapter mPagerAdapter;
    /**
     * Null until the pager first asks the adapter for page 0; from then on it holds the one
     * instance that getItem hands back.
     */
    FoursquarePlaceSearchFragment mFoursquareSearchFragment;
    CustomPlacesListFragment mCustomPlacesFragment;

    class PlacePickerPagerAdapter extends FragmentPagerAdapter {
        public PlacePickerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // getCount caps the pager at two pages, so the default branch is reached only by a
            // caller asking for an index outside 0 and 1.
            switch (index) {
                case 0:
                    // Foursquare Search Places Fragment
                    if (mFoursquareSearchFragment == null) {
                        mFoursquareSearchFragment = new FoursquarePlaceSearchFragment();
                    }
                    return mFoursquareSearchFragment;
                case 1:
                    // Custom places list fragment
                    if (mCustomPlacesFragment == null) {
                        mCustomPlacesFragment = new CustomPlacesListFragment();
                    }
                    return mCustomPlacesFragment;
                default:
                    throw new RuntimeException("Unknown fragment requested");
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.msg_list);
            } else {
                // The two leading spaces give the image span a character to cover: the icon
                // replaces index 0, which leaves one space between the icon and the title text.
                SpannableStringBuilder ssb = new SpannableStringBuilder("  " + getString(R.string.msg_calendar));
                Drawable myDrawable = getResources().getDrawable(R.drawable.ic_calendar_blue);
                // ImageSpan draws the drawable inside its bounds, so without this call the icon
                // would have zero size; the intrinsic width and height keep the asset at its own
                // dimensions.
                myDrawable.setBounds(0, 0, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight());

                ImageSpan span = new ImageSpan(myDrawable, ImageSpan.ALIGN_BASELINE);
                ssb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return ssb;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_picker);

        mPagerAdapter = new PlacePickerPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pgr);
        // With only two pages, a limit of one keeps both fragments alive, so switching between
        // them does not rebuild either one.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setAdapter(mPagerAdapter);

        // On a first launch the pager starts on page 0, so that page's button starts selected;
        // this step is skipped when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            findViewById(R.id.btn_foursquare_view).setSelected(true);
        }
    }

    @Override
    public boolean isSlidingProfileEnabled() {
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_foursquare_view:
                findViewById(R.id.btn_custom_view).setSelected(false);
                view.setSelected(true);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.btn_custom_view:
                findViewById(R.id.btn_foursquare_view).setSelected(false);
                view.setSelected(true);
                mViewPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        switch (index) {
            case 0:
                break;
            case 1:
                break;
        }
    }
}
