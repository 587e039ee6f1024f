// Replacement for the maker's pager widget: a support ViewPager that layouts inflate; callers use only ViewPager's API.
package com.dalderel.lib.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ExtendedViewPager extends ViewPager {
    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
