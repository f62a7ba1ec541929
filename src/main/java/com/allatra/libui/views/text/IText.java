/*
 * Text operations that TextData-style code calls on any text view, whether it is a plain field or
 * a wrapping container.
 */
package com.allatra.libui.views.text;

import android.content.Context;
import android.graphics.Typeface;

import com.allatra.libui.views.view.DimensionUnit;

public interface IText {

    /**
     * getContext, setTag and getTag match View's own signatures, so a View that implements this
     * interface needs no extra code for them.
     */
    Context getContext();

    void setText(CharSequence text);

    void setTextColor(int value);

    int getCurrentTextColor();

    void setTextSize(DimensionUnit size);

    void setTextGravity(int gravity);

    void setTypeface(Typeface typeface, int style);

    void linkify();

    void notifyLinkClicked(String value);

    TextResource getTextResource();

    void setShrinkMode(String value);

    void setSingleLine(boolean value);

    void setTag(int key, Object tag);

    Object getTag(int key);
}
