package com.allatra.libui.actions.interpolators;

import android.view.animation.Interpolator;

/**
 * An interpolator that only rises, so the time of a given progress can be found; min and max are
 * the progress it gives at times 0 and 1.
 */
public interface InverseInterpolator extends Interpolator {
    float inverse(float y);

    float getInterpolationMin();

    float getInterpolationMax();
}
