package com.allatra.libui.uibuilder;

/**
 * The JSON "type" of each kind of view. The sources name only "view" (ViewData's default); the
 * others are named after their data classes.
 */
public interface ViewTypes {
    String VIEW = "view";
    String LINEAR = "linear";
    String TEXT = "text";
    String EDIT_TEXT = "editText";
    String TEXT_CHECK_BOX = "textCheckBox";
    String IMAGE = "image";
    String LOTTIE = "lottie";
    String FAB = "fab";
    String VIDEO = "video";
    String PAGER = "pager";
    String TAB_LAYOUT = "tabLayout";
    String BOTTOM_NAV = "bottomNav";
    String LIST = "list";
    String DECK = "deck";
    String SCROLL = "scroll";
    String DATE_PICKER = "datePicker";
    String SLIDER = "slider";
}
