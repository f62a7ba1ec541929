/*
 * Plays a sprite-sheet animation on an ImageContainerView by stepping through texture frames for
 * the action's duration, repeated loopsCount times. When no frames are listed, they are generated
 * as a single row of frameCount cells sized w by h.
 */
package com.allatra.libui.actions;

import android.os.Handler;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.actions.pojo.Frame;
import com.allatra.libui.actions.pojo.TextureFrameData;
import com.allatra.libui.animation.AnimationTarget;
import com.allatra.libui.animation.SpriteSheetAnimation;
import com.allatra.libui.views.image.ImageContainerView;

import rx.functions.Action0;

public class SpriteSheet extends BaseAction {
    @SerializedName("w")
    public int w;

    @SerializedName("h")
    public int h;

    @SerializedName("textureFrameData")
    public TextureFrameData frameData;

    @SerializedName("frameCount")
    public int frameCount;

    /**
     * Total number of plays, defaulting to 1.
     */
    @SerializedName("loops")
    public int loopsCount;

    public SpriteSheet() {
        this.frameData = new TextureFrameData();
        this.loopsCount = 1;
    }

    @Override
    public void perform(AnimationTarget item, Action0 onEnd) {
        // When the view is not an ImageContainerView, nothing is animated; only onEnd is called
        // after the duration.
        if(Assertions.assertInstanceOf(item.view(), ImageContainerView.class)) {
            new Handler().postDelayed(onEnd::call, getDuration());
            return;
        }
        normalizeFrames();
        SpriteSheetAnimation spriteSheetAnimation = new SpriteSheetAnimation((ImageContainerView) item.view(), frameData.frames);
        // The animation repeat count excludes the first play, so loopsCount of 3 gives 2 repeats.
        spriteSheetAnimation.setRepeatCount(loopsCount - 1);
        spriteSheetAnimation.setDuration(getDuration());
        spriteSheetAnimation.setInterpolator(getInterpolator());
        spriteSheetAnimation.setAnimationEndListener(finishedAnimation -> onEnd.call());
        item.playAnimation(spriteSheetAnimation);
    }

    /**
     * Runs only when no explicit frames exist. With w of 64 and frameCount of 3 it adds frames at
     * x = 0, 64 and 128 with y = 0. Because it fills the list, later performs reuse those frames.
     */
    private void normalizeFrames() {
        if(!frameData.frames.isEmpty()) return;
        float x, y;
        for (int i = 0; i < frameCount; i++) {
            x = w * i;
            y = 0;
            frameData.frames.add(new Frame(x, y, w, h));
        }
    }
}
