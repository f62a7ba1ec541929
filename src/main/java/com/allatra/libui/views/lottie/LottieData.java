/*
 * Gson-mapped description of a Lottie animation, applied to a LottieView. injectData applies the
 * base settings first. For a LottieView it then sets, in fixed order, repeat mode, file, play
 * state, delayed start, frame limits and color overrides, skipping any null field. The order
 * matters: setAnimation with a new path discards the value callbacks LottieView has recorded, so
 * colors are added after the file in order to survive. Frame limits wait until a composition has
 * loaded.
 */
package com.allatra.libui.views.lottie;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.CollectionUtils;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.views.view.Shade;
import com.allatra.libui.views.view.ViewData;

import java.util.Map;

public class LottieData extends ViewData {
    @SerializedName("filePath")
    public String filePath;

    @SerializedName("loop")
    public Boolean loop;

    @SerializedName("state")
    public String state;

    @SerializedName("colorFilters")
    public Map<String, Shade> colorFilters;

    @SerializedName("startDelayed")
    public Float startDelayed;

    @SerializedName("minFrame")
    public Integer minFrame;

    @SerializedName("maxFrame")
    public Integer maxFrame;

    @Override
    public void injectData(ViewGroup parent, View current) {
        super.injectData(parent, current);

        if (Assertions.assertInstanceOf(current, LottieView.class)) return;

        LottieView lottieView = (LottieView) current;

        injectLoop(lottieView);
        injectAnimation(lottieView);
        injectState(lottieView);
        injectStartDelayed(lottieView);
        injectMinMaxFrames(lottieView);
        injectColorFilters(lottieView);
    }

    private void injectStartDelayed(LottieView lottieView) {
        if (startDelayed == null) return;

        // The delay is in seconds and becomes milliseconds, so 1.5 gives 1500 ms. new Handler()
        // binds to the calling thread's Looper, so injectData must run on a looper thread such as
        // the main thread.
        new Handler().postDelayed(() -> {
            lottieView.setState("start");
        }, (long) (startDelayed * 1000f));
    }

    private void injectColorFilters(LottieView lottieView) {
        if (CollectionUtils.isEmpty(colorFilters)) return;

        // Each key is split on dots into KeyPath segments, so "Layer.Shape.Fill" becomes three
        // segments. The same color is applied both as the fill COLOR and as the STROKE_COLOR.
        for (Map.Entry<String, Shade> item : colorFilters.entrySet()) {
            lottieView.addValueCallback(
                    new KeyPath(item.getKey().split("\\.")),
                    LottieProperty.COLOR,
                    new LottieValueCallback<>(item.getValue().getDec()));

            lottieView.addValueCallback(
                    new KeyPath(item.getKey().split("\\.")),
                    LottieProperty.STROKE_COLOR,
                    new LottieValueCallback<>(item.getValue().getDec()));
        }
    }

    private void injectMinMaxFrames(LottieView lottieView) {
        // With both limits set, one setMinAndMaxFrame call applies them together. Otherwise each
        // limit that is present is set on its own. The ready listener runs at once if a
        // composition is already loaded, and otherwise runs after it loads.
        if (minFrame != null && maxFrame != null) {
            lottieView.addOnAnimationReadyListener(() -> lottieView.setMinAndMaxFrame(minFrame, maxFrame));
        } else {
            if (minFrame != null) {
                lottieView.addOnAnimationReadyListener(() -> lottieView.setMinFrame(minFrame));
            }

            if (maxFrame != null) {
                lottieView.addOnAnimationReadyListener(() -> lottieView.setMaxFrame(maxFrame));
            }
        }
    }

    private void injectState(LottieView lottieView) {
        if (state == null) return;

        lottieView.setState(state);
    }

    private void injectLoop(LottieView lottieView) {
        if (loop == null) return;

        // A repeat count of -1 repeats forever, and 0 plays the animation once.
        lottieView.setRepeatCount(loop ? LottieDrawable.INFINITE : 0);
    }

    private void injectAnimation(LottieView lottieView) {
        if (filePath == null) return;

        lottieView.setAnimation(filePath);
    }
}
