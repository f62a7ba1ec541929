/*
 * Wraps the Material tab bar so its set of tabs can only change while changes are explicitly
 * allowed, and reports tab selections to the listeners kept in a SelectorHelper. Construction
 * applies the library's selected and default tab colours and background, and hooks a tab-selected
 * listener that forwards the selected position and tab text. The indicator height is stored as a
 * DimensionUnit and converted to pixels on each size change, with the view's new height as the
 * reference. TabLayoutData unlocks the layout only while it adds its tabs and locks it again
 * straight after.
 */
package com.allatra.libui.views.tablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.allatra.libui.R;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.selectors.OnSelectionChangedListener;
import com.allatra.libui.views.selectors.Selector;
import com.allatra.libui.views.selectors.SelectorHelper;
import com.allatra.libui.views.view.DimensionUnit;

public class FixedTabLayout extends TabLayout implements Selector {

    private final SelectorHelper selectorHelper = new SelectorHelper();
    private DimensionUnit indicatorHeight;
    /**
     * Starts false, so addTab and removeAllTabs do nothing until setAllowChanges(true) is called,
     * and they go back to doing nothing once the flag is reset.
     */
    private boolean isAllowChanges = false;

    public FixedTabLayout(Context context) {
        super(context);
        init();
    }

    public FixedTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FixedTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (indicatorHeight != null) {
            // The new height h is passed as the reference size, so a relative height follows the
            // view's height. The value is applied only here, so a height set later takes effect on
            // the next size change.
            setSelectedTabIndicatorHeight((int) indicatorHeight
                    .getSizeInPixel(getContext(), h));
        }
    }

    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        // While changes are disallowed, the tab is dropped silently: nothing is thrown and nothing
        // is logged.
        if (isAllowChanges) {
            super.addTab(tab, position, setSelected);
        }
    }

    @Override
    public void removeAllTabs() {
        if (isAllowChanges) {
            super.removeAllTabs();
        }
    }

    @Override
    public void addSelectionListener(OnSelectionChangedListener listener) {
        selectorHelper.addSelectionListener(listener);
    }

    @Override
    public void removeSelectionListener(OnSelectionChangedListener listener) {
        selectorHelper.removeSelectionListener(listener);
    }

    @Override
    public void clearListeners() {
        selectorHelper.clearListeners();
    }

    /**
     * Only stores the unit; it is converted and applied on the next onSizeChanged.
     */
    public void setSelectedTabIndicatorHeight(DimensionUnit value) {
        indicatorHeight = value;
    }

    public void setAllowChanges(boolean value) {
        isAllowChanges = value;
    }

    private void onValueChanged(String name) {
        selectorHelper.notifyListeners(getSelectedTabPosition(), name);
    }

    private void init() {
        // The order must match getStates: selected colour first, default second. ColorStateList
        // uses the first state set that matches, so a selected tab takes the selected colour even
        // though it is also enabled.
        int[] colors = new int[]{
                ContextCompat.getColor(getContext(), R.color.tabLayoutSelected),
                ContextCompat.getColor(getContext(), R.color.tabLayoutDefault)
        };
        setTabTextColors(new ColorStateList(getStates(), colors));
        setTabIconTint(new ColorStateList(getStates(), colors));
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tabLayoutBackground));

        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                // A tab without text is reported with an empty name rather than null.
                onValueChanged(tab.getText() != null ? tab.getText().toString() : "");
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        });
    }

    /**
     * Package-visible so TabLayoutData builds its colour lists with the same state order as init.
     */
    static int[][] getStates() {
        return new int[][]{
                UIUtils.selectedState(),
                UIUtils.enabledState()
        };
    }
}
