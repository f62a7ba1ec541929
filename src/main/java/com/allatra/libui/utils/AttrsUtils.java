package com.allatra.libui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.allatra.libui.R;
import com.allatra.libui.views.text.IText;
import com.allatra.libui.views.view.DimensionUnit;

/**
 * Applies the QTText attributes of a text view given in a layout.
 */
public class AttrsUtils {

    public static void parseITextAttrs(Context context, AttributeSet attrs, IText text) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.QTText);
        String fontFamily = array.getString(R.styleable.QTText_fontFamily);
        if (fontFamily != null) {
            text.setTypeface(UIUtils.createTypeface(context, fontFamily), Typeface.NORMAL);
        }
        float fontSize = array.getFloat(R.styleable.QTText_fontSize, -1);
        if (fontSize > 0) {
            text.setTextSize(new DimensionUnit(fontSize, "px"));
        }
        array.recycle();
    }
}
