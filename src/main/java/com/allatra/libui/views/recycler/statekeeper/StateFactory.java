/*
 * Maps a view class to a fresh ViewState, testing CheckBox first and then MagnetScroll, subclasses
 * included.
 */
package com.allatra.libui.views.recycler.statekeeper;

import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.views.checkbox.CheckBox;
import com.allatra.libui.views.scroll.MagnetScroll;

public class StateFactory {

    public static ViewState create(Class clazz) {
        if (CheckBox.class.isAssignableFrom(clazz)) {
            return new CheckBoxState();
        }
        if (MagnetScroll.class.isAssignableFrom(clazz)) {
            return new ScrollState();
        }
        // Any other class trips the assertion; null is returned if fail returns.
        Assertions.fail("ViewState can not be created!");
        return null;
    }
}
