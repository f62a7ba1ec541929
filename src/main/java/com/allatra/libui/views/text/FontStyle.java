/*
 * Limits String values annotated with FontStyle to the listed font-style names. The source
 * retention means the check is done by lint only and leaves no trace at runtime.
 */
package com.allatra.libui.views.text;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Every constant must also be listed here, or lint will reject values that use it.
 */
@StringDef({
        FontStyle.FontStyleRegular, FontStyle.FontStyleMedium,
        FontStyle.FontStyleCondensedRegular, FontStyle.FontStyleCondensedBold,
        FontStyle.FontStyleThin, FontStyle.FontStyleThinItalic,
        FontStyle.FontStyleItalic, FontStyle.FontStyleBold, FontStyle.FontStyleBlack,
        FontStyle.FontStyleBoldItalic, FontStyle.FontStyleCondensedItalic,
        FontStyle.FontStyleLight, FontStyle.FontStyleLightItalic,
        FontStyle.FontStyleMediumItalic, FontStyle.FontStyleCondensedBoldItalic
})
@Retention(RetentionPolicy.SOURCE)
public @interface FontStyle {
    // The literal strings are the values passed around, so data must use exactly these spellings,
    // e.g. "condensed-bold-italic".
    String FontStyleRegular = "regular";
    String FontStyleMedium = "medium";
    String FontStyleCondensedRegular = "condensed-regular";
    String FontStyleCondensedBold = "condensed-bold";
    String FontStyleThin = "thin";
    String FontStyleThinItalic = "thin-italic";
    String FontStyleItalic = "italic";
    String FontStyleBold = "bold";
    String FontStyleBlack = "black";
    String FontStyleBoldItalic = "bold-italic";
    String FontStyleCondensedItalic = "condensed-italic";
    String FontStyleLight = "light";
    String FontStyleLightItalic = "light-italic";
    String FontStyleMediumItalic = "medium-italic";
    String FontStyleCondensedBoldItalic = "condensed-bold-italic";
}
