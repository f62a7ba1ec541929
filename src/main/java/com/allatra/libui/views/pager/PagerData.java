package com.allatra.libui.views.pager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.views.view.ViewData;

import java.util.List;

/**
 * A {@link ViewData} implementation with data can be used to inject to {@link ViewPager} objects.
 */
public class PagerData extends ViewData {

    @SerializedName("pages") public List<ViewData> pages;
    @SerializedName("selectedPage") public Integer selectedPage;

    /**
     * Inject data to a {@link android.view.View} base on this class data.
     *
     * @param parent The parent {@link ViewGroup} this is currently injecting.
     * @param v      The view is currently injecting.
     */
    @Override
    public void injectData(ViewGroup parent, View v) {
        super.injectData(parent, v);
        if (Assertions.assertInstanceOf(v, ViewPager.class)) {
            return;
        }
        ViewPager pager = (ViewPager) v;
        // Pages are set first so the selected index refers to the new adapter contents; ViewPager
        // clamps an out-of-range index.
        injectPages(pager);
        injectSelectedPage(pager);
    }

    private void injectSelectedPage(ViewPager pager) {
        if (selectedPage == null) {
            return;
        }
        pager.setCurrentItem(selectedPage);
    }

    private void injectPages(ViewPager pager) {
        if (pages == null) {
            return;
        }
        // The pager's adapter must implement ViewDataAdapter, or the cast throws.
        ViewDataAdapter adapter = (ViewDataAdapter) pager.getAdapter();
        adapter.setData(pages);
    }
}
