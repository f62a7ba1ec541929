/*
 * SpriteSheetAnimation steps an ImageContainerView through a list of Frames. On each tick it shows
 * the frame whose index matches the interpolated time.
 */
package com.allatra.libui.animation;

import android.view.animation.Transformation;

import com.allatra.libui.actions.pojo.Frame;
import com.allatra.libui.views.image.ImageContainerView;

import java.util.List;

public class SpriteSheetAnimation extends BaseAnimation {

    private final ImageContainerView image;
    private final List<Frame> frames;

    public SpriteSheetAnimation(ImageContainerView image, List<Frame> frames) {
        this.image = image;
        this.frames = frames;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: with 5 frames and time 0.6, floor(0.6 * 4) = 2. The last frame appears only
        // when time is exactly 1. The list must not be empty, since index 0 is read even at time
        // 0.
        int index = (int) Math.floor(interpolatedTime * (frames.size() - 1));
        image.setViewport(frames.get(index).getViewPort());
    }
}
