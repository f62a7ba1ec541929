/*
 * A bottom navigation view that reports item selections to registered selection listeners and can
 * stay in step with a ViewPager, with item ids serving as page positions. Page changes select the
 * item with the same id, and item selections move the pager to that position. The last selected id
 * is remembered, so a repeated id neither notifies listeners again nor moves the pager.
 */
package com.allatra.libui.views.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.allatra.libui.R;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.pager.OnPageSelectedListener;
import com.allatra.libui.views.selectors.OnSelectionChangedListener;
import com.allatra.libui.views.selectors.Selector;
import com.allatra.libui.views.selectors.SelectorHelper;

public class BottomNavigationBar extends BottomNavigationView implements Selector {

    private final ViewPager.OnPageChangeListener pageListener =
            new OnPageSelectedListener(position -> onPageSelected((int) position));
    private final SelectorHelper selectorHelper = new SelectorHelper();
    /**
     * Starts at -1, which differs from every index id that BottomNavData assigns, so the first
     * selection of such an item always notifies.
     */
    private int lastSelectedId = -1;
    private ViewPager pager;

    public BottomNavigationBar(Context context) {
        super(context);
        init();
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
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
     * Detaches the page listener from any pager linked before and attaches it to the new one, so
     * an old pager no longer drives this bar.
     */
    public void setupWithViewPager(ViewPager pager) {
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
    }

    private void onPageSelected(int position) {
        setSelectedItemId(position);
    }

    private boolean onItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == lastSelectedId) {
            return true;
        }
        lastSelectedId = itemId;
        // Listeners get the id and the item's title text, and then the pager, if one is linked,
        // moves to the page whose position equals the id.
        selectorHelper.notifyListeners(itemId, item.getTitle().toString());
        if (pager == null) {
            return true;
        }
        pager.setCurrentItem(itemId);
        // Returning true lets the view show the item as selected.
        return true;
    }

    private void init() {
        int[] colors = new int[]{
                ContextCompat.getColor(getContext(), R.color.botBarSelected),
                ContextCompat.getColor(getContext(), R.color.botBarDefault)
        };
        // Default colors follow the state order of getStates(): the selected color for checked
        // items and the default color for the rest.
        setItemTextColor(new ColorStateList(getStates(), colors));
        setItemIconTintList(new ColorStateList(getStates(), colors));
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.botBarBackground));
        setOnNavigationItemSelectedListener(this::onItemSelected);
        setLabelVisibilityMode(LABEL_VISIBILITY_LABELED);
    }

    static int[][] getStates() {
        return new int[][]{UIUtils.checkedState(), UIUtils.enabledState()};
    }
}
