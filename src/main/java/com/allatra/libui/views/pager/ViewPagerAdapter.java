/*
 * Builds each page from a list of ViewData, using the view registry and screen stored as tags on
 * the pager, and uses the built view itself as the page key.
 */
package com.allatra.libui.views.pager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.allatra.libui.R;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.screen.ViewRegistry;
import com.allatra.libui.uibuilder.HierarchyBuilder;
import com.allatra.libui.views.view.ViewData;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter implements ViewDataAdapter {

    private List<ViewData> data = new ArrayList<>();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewRegistry registry = (ViewRegistry) container.getTag(R.integer.registry);
        Screen screen = (Screen) container.getTag(R.integer.screen);
        return HierarchyBuilder.buildView(container, data.get(position), screen, registry);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public void setData(List<ViewData> data) {
        this.data.clear();
        this.data.addAll(data);
        // The adapter keeps its own list, refilled here, and notifyDataSetChanged makes the pager
        // refresh its count and pages.
        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the built view as the key.
        return view == object;
    }
}
