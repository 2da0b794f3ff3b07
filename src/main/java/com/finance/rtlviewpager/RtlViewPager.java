package com.finance.rtlviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The app's view pager; it pages exactly like ViewPager.
 */
public class RtlViewPager extends ViewPager {

    public RtlViewPager(Context context) {
        super(context);
    }

    /**
     * The constructor used when inflated from a layout.
     */
    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
