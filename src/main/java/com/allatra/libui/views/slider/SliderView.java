package com.allatra.libui.views.slider;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A slider whose progress can be set from a fraction of its maximum.
 */
public class SliderView extends AppCompatSeekBar {

    public SliderView(Context context) {
        super(context);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(float progress, boolean animate) {
        setProgress(Math.round(progress), animate);
    }
}
