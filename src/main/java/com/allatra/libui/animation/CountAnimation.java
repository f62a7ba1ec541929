/*
 * CountAnimation rewrites a text view on each frame with an integer interpolated between from and
 * to, formatted through mask.
 */
package com.allatra.libui.animation;

import android.view.animation.Transformation;

import com.allatra.libui.views.text.IText;

public class CountAnimation extends BaseAnimation {

    private final IText textView;
    private final String mask;
    private final int from;
    private final int to;

    public CountAnimation(IText textView, String mask, int from, int to) {
        this.textView = textView;
        this.mask = mask;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The cast truncates toward zero. With from 0, to 10 and time 0.55, 5.5 becomes 5. With to
        // -10 it gives -5. The value reaches to only when interpolatedTime is exactly 1.
        int newValue = (int) (from + interpolatedTime * (to - from));
        // The mask needs one placeholder that accepts an Integer, such as %s or %d.
        textView.setText(String.format(mask, newValue));
    }
}
