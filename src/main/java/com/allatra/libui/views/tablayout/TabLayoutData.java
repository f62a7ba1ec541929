/*
 * Holds Gson-mapped settings for a tab bar and applies them to a FixedTabLayout in injectData.
 * Tabs are added first while the layout is unlocked, and the layout is locked again straight
 * after. The linked pager, text and icon colours, indicator colour and indicator height are
 * applied next. The selected tab comes last so its index refers to tabs that already exist. Each
 * step returns without changes when its field is null.
 */
package com.allatra.libui.views.tablayout;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.R;
import com.allatra.libui.drawables.vector.CommandBatchDrawable;
import com.allatra.libui.screen.ViewRegistry;
import com.allatra.libui.utils.ResourceUtils;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.libui.views.view.Shade;
import com.allatra.libui.views.view.ViewData;

import java.util.List;

public class TabLayoutData extends ViewData {

    @SerializedName("tabs")
    public List<TabPojo> tabs;

    @SerializedName("color")
    public Shade normalColor;

    @SerializedName("selectedColor")
    public Shade selectedColor;

    @SerializedName("indicatorColor")
    public Shade indicatorColor;

    @SerializedName("indicatorHeight")
    public DimensionUnit indicatorHeight;

    @SerializedName("linkedPagerId")
    public String linkedPagerId;

    @SerializedName("selectedTab")
    public Integer selectedTab;

    @Override
    public void injectData(ViewGroup parent, View view) {
        super.injectData(parent, view);

        // Returns early when assertInstanceOf reports true; the cast below relies on this check.
        if (Assertions.assertInstanceOf(view, FixedTabLayout.class)) return;

        final FixedTabLayout layout = (FixedTabLayout) view;
        // Changes are allowed only around injectTabs, so tab edits made after injection are
        // ignored by FixedTabLayout.
        layout.setAllowChanges(true);
        injectTabs(layout);
        layout.setAllowChanges(false);
        injectLinkedPager(layout);
        injectColors(layout);
        injectIndicatorColor(layout);
        injectIndicatorHeight(layout);
        injectSelectedTab(layout);
    }

    private void injectSelectedTab(TabLayout layout) {
        if (selectedTab == null) return;
        // An index outside the current tabs gives null and is skipped, so an out-of-range
        // selectedTab leaves the selection unchanged.
        TabLayout.Tab tab = layout.getTabAt(selectedTab);
        if (tab != null) {
            tab.select();
        }
    }

    private void injectIndicatorHeight(FixedTabLayout layout) {
        if (indicatorHeight == null) return;
        layout.setSelectedTabIndicatorHeight(indicatorHeight);
    }

    private void injectIndicatorColor(TabLayout layout) {
        if (indicatorColor == null) return;
        layout.setSelectedTabIndicatorColor(indicatorColor.getDec());
    }

    private void injectColors(TabLayout layout) {
        // When only one colour is given, the missing one is taken from the layout's current text
        // colours, falling back to the library colour resource. Because the result is stored back
        // into the field, both fields are non-null after the first injection.
        if (normalColor == null && selectedColor == null) return;
        if (normalColor == null) {
            normalColor = new Shade(layout.getTabTextColors().getColorForState(UIUtils.enabledState(),
                    ContextCompat.getColor(layout.getContext(), R.color.tabLayoutDefault)));
        }
        if (selectedColor == null) {
            selectedColor = new Shade(layout.getTabTextColors().getColorForState(UIUtils.selectedState(),
                    ContextCompat.getColor(layout.getContext(), R.color.tabLayoutSelected)));
        }
        // Selected first and normal second, matching the state order in FixedTabLayout.getStates.
        final int[] colors = new int[]{
                selectedColor.getDec(),
                normalColor.getDec()
        };
        layout.setTabTextColors(new ColorStateList(FixedTabLayout.getStates(), colors));
        layout.setTabIconTint(new ColorStateList(FixedTabLayout.getStates(), colors));
    }

    private void injectLinkedPager(TabLayout layout) {
        if (linkedPagerId == null) return;

        // The ViewRegistry is read from the layout's tag under R.integer.registry, and the pager
        // is looked up by its id there.
        ViewRegistry registry = (ViewRegistry) layout.getTag(R.integer.registry);
        View pager = registry.get(linkedPagerId);
        if (Assertions.assertNonNull(pager)) return;

        // The found view is cast to ViewPager, so the id must name a ViewPager.
        layout.setupWithViewPager((ViewPager) pager);
    }

    private void injectTabs(TabLayout layout) {
        if (tabs == null) return;

        for (TabPojo pojo : tabs) {
            TabLayout.Tab tab = layout.newTab();

            if (pojo.textSource != null) {
                // Text is set through a callback, so the tab's label comes from the compiled
                // TextResource rather than from a fixed string.
                pojo.textSource.compile(layout, tab::setText);
            }

            if (pojo.image != null) {
                // The icon arrives in a callback. A CommandBatchDrawable gets its size multiplier
                // set before it is attached to the tab.
                ResourceUtils.load(layout, pojo.image, drawable -> {
                    if (drawable instanceof CommandBatchDrawable) {
                        ((CommandBatchDrawable) drawable).setSizeMultiplier(5);
                    }
                    tab.setIcon(drawable);
                });
            }

            // Adds at the end of the tab list. This only works because injectData turned on
            // allow-changes beforehand.
            layout.addTab(tab);
        }
    }
}
