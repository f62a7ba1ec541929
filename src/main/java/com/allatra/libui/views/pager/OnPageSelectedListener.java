package com.allatra.libui.views.pager;

import androidx.viewpager.widget.ViewPager;

import rx.functions.Action1;

/**
 * Passes the position of each page a ViewPager selects on to one callback.
 */
public class OnPageSelectedListener implements ViewPager.OnPageChangeListener {
    private final Action1<Integer> onSelected;

    public OnPageSelectedListener(Action1<Integer> onSelected) {
        this.onSelected = onSelected;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        onSelected.call(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
