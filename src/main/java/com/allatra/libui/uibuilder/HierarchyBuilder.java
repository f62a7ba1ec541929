package com.allatra.libui.uibuilder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.R;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.screen.ViewRegistry;
import com.allatra.libui.views.calendar.DatePickerView;
import com.allatra.libui.views.checkbox.TextCheckBox;
import com.allatra.libui.views.deck.DeckRecyclerView;
import com.allatra.libui.views.framelayout.BorderedFrameLayout;
import com.allatra.libui.views.image.ImageContainerView;
import com.allatra.libui.views.linearlayout.BorderedLinearLayout;
import com.allatra.libui.views.lottie.BorderedLottieView;
import com.allatra.libui.views.navigation.BottomNavigationBar;
import com.allatra.libui.views.pager.PercentViewPager;
import com.allatra.libui.views.pager.ViewPagerAdapter;
import com.allatra.libui.views.recycler.PercentRecyclerView;
import com.allatra.libui.views.scroll.MagnetScroll;
import com.allatra.libui.views.slider.SliderView;
import com.allatra.libui.views.tablayout.FixedTabLayout;
import com.allatra.libui.views.text.EditContainerView;
import com.allatra.libui.views.text.PercentTextView;
import com.allatra.libui.views.video.ExoView;
import com.allatra.libui.views.view.ViewData;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import rx.functions.Func1;

/**
 * Builds views from ViewData: the view of the data's type, tagged with its screen, registry and id,
 * registered under its id, given its data, added to the parent, then its children.
 */
public class HierarchyBuilder {
    /**
     * The view of each view type; LibUIParser maps the same type strings to the data classes.
     */
    private static final Map<String, Func1<Context, View>> VIEWS = new HashMap<>();

    static {
        VIEWS.put(ViewTypes.VIEW, BorderedFrameLayout::new);
        VIEWS.put(ViewTypes.LINEAR, BorderedLinearLayout::new);
        VIEWS.put(ViewTypes.TEXT, PercentTextView::new);
        VIEWS.put(ViewTypes.EDIT_TEXT, EditContainerView::new);
        VIEWS.put(ViewTypes.TEXT_CHECK_BOX, TextCheckBox::new);
        VIEWS.put(ViewTypes.IMAGE, ImageContainerView::new);
        VIEWS.put(ViewTypes.LOTTIE, BorderedLottieView::new);
        VIEWS.put(ViewTypes.FAB, FloatingActionButton::new);
        VIEWS.put(ViewTypes.VIDEO, ExoView::new);
        VIEWS.put(ViewTypes.PAGER, context -> {
            PercentViewPager pager = new PercentViewPager(context);
            pager.setAdapter(new ViewPagerAdapter());
            return pager;
        });
        VIEWS.put(ViewTypes.TAB_LAYOUT, FixedTabLayout::new);
        VIEWS.put(ViewTypes.BOTTOM_NAV, BottomNavigationBar::new);
        VIEWS.put(ViewTypes.LIST, PercentRecyclerView::new);
        VIEWS.put(ViewTypes.DECK, DeckRecyclerView::new);
        VIEWS.put(ViewTypes.SCROLL, MagnetScroll::new);
        VIEWS.put(ViewTypes.DATE_PICKER, DatePickerView::new);
        VIEWS.put(ViewTypes.SLIDER, SliderView::new);
    }

    /**
     * Returns the new view, or null for a type with no view.
     */
    public static View buildView(ViewGroup parent, ViewData data, Screen screen, ViewRegistry registry) {
        Func1<Context, View> factory = VIEWS.get(data.type);
        if (Assertions.assertNonNull(factory, "No view of type %s!", data.type)) {
            return null;
        }
        View view = factory.call(parent.getContext());
        view.setTag(R.integer.screen, screen);
        view.setTag(R.integer.registry, registry);
        view.setTag(R.integer.view_id, data.id);
        if (data.id != null) {
            registry.put(data.id, view);
        }
        data.injectData(parent, view);
        parent.addView(view);
        if (view instanceof ViewGroup && data.childViews != null) {
            for (ViewData child : data.childViews) {
                if (child != null) {
                    buildView((ViewGroup) view, child, screen, registry);
                }
            }
        }
        return view;
    }
}
