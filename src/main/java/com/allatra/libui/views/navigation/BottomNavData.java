/*
 * Applies deserialized settings to a BottomNavigationBar: it can link the bar to a pager found in
 * the view registry, recolor item text and icons, rebuild the menu and preselect an item. The
 * steps run in a fixed order, and the menu is built before the selection is set because item ids
 * are the list positions assigned while building it. The selected value therefore refers to an
 * index in menuItems.
 */
package com.allatra.libui.views.navigation;

import android.content.res.ColorStateList;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.R;
import com.allatra.libui.screen.ViewRegistry;
import com.allatra.libui.utils.ResourceUtils;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.view.Shade;
import com.allatra.libui.views.view.ViewData;

import java.util.List;

/**
 * {@link ViewData} implementation which can be used to inject data to the {@link BottomNavigationBar}
 */
public class BottomNavData extends ViewData {

    /**
     * Each entry becomes one menu item whose id is its index in this list.
     */
    @SerializedName("menuItems") public List<MenuItemPojo> items;
    @SerializedName("linkedPagerId") public String linkedPagerId;
    @SerializedName("selected") public Integer selected;
    @SerializedName("selectedColor") public Shade selectedColor;
    @SerializedName("color") public Shade normalColor;

    /**
     * Inject data to {@link BottomNavigationView} base on this class data.
     *
     * @param parent The parent {@link ViewGroup} this is currently injecting.
     * @param v      The view is currently injecting.
     */
    @Override
    public void injectData(ViewGroup parent, View v) {
        super.injectData(parent, v);
        if (Assertions.assertInstanceOf(v, BottomNavigationBar.class)) {
            return;
        }
        BottomNavigationBar view = (BottomNavigationBar) v;
        injectLinkedPager(view);
        injectTextColors(view);
        injectMenu(view);
        injectSelected(view);
    }

    private void injectLinkedPager(BottomNavigationBar view) {
        if (linkedPagerId == null) {
            return;
        }
        // The registry is read from the view's tag, so the view must be tagged before injection,
        // and the linked pager is looked up there by its string id.
        ViewRegistry registry = (ViewRegistry) view.getTag(R.integer.registry);
        View pager = registry.get(linkedPagerId);
        if (Assertions.assertNonNull(pager)) {
            return;
        }
        view.setupWithViewPager((ViewPager) pager);
    }

    private void injectSelected(BottomNavigationView view) {
        if (selected == null) {
            return;
        }
        view.setSelectedItemId(selected);
    }

    private void injectTextColors(BottomNavigationView view) {
        if (normalColor == null && selectedColor == null) {
            return;
        }
        // When only one color is given, the missing one is taken from the view's current text
        // color list for the matching state, with the library resource color as fallback. The
        // derived Shade is stored in the field, so later injections reuse it.
        if (normalColor == null) {
            normalColor = new Shade(view.getItemTextColor().getColorForState(
                    UIUtils.enabledState(), ContextCompat.getColor(view.getContext(), R.color.botBarDefault)));
        }
        if (selectedColor == null) {
            selectedColor = new Shade(view.getItemTextColor().getColorForState(
                    UIUtils.checkedState(), ContextCompat.getColor(view.getContext(), R.color.botBarSelected)));
        }
        // The order matches BottomNavigationBar.getStates(): the checked state comes first, so a
        // selected item takes selectedColor and every other enabled item takes normalColor.
        int[] colors = new int[]{selectedColor.getDec(), normalColor.getDec()};
        view.setItemTextColor(new ColorStateList(BottomNavigationBar.getStates(), colors));
        view.setItemIconTintList(new ColorStateList(BottomNavigationBar.getStates(), colors));
    }

    private void injectMenu(BottomNavigationView view) {
        if (items == null) {
            return;
        }
        view.getMenu().clear();
        for (int i = 0; i < items.size(); i++) {
            MenuItemPojo item = items.get(i);
            // The item id is the loop index, so three entries get ids 0, 1 and 2, which match
            // pager positions. The title starts empty and is filled in by the text source
            // callback.
            MenuItem menuItem = view.getMenu().add(Menu.NONE, i, Menu.NONE, "");
            if (item.textSource != null) {
                item.textSource.compile(view, menuItem::setTitle);
            }
            if (item.image != null) {
                ResourceUtils.load(view, item.image, menuItem::setIcon);
            }
        }
    }
}
