/*
 * Gson-mapped data that configures an ExoView: after the base injection it applies the source,
 * state, absolute seek, relative seek and seeker id in that order, skipping each one that is null,
 * and the state also when empty. The order matters because only setSource creates the player, and
 * state changes or seeks on a view without a player are ignored.
 */
package com.allatra.libui.views.video;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.R;
import com.allatra.libui.screen.ViewRegistry;
import com.allatra.libui.views.view.OneTimeOnLayoutChangeListener;
import com.allatra.libui.views.view.ViewData;

public class VideoViewData extends ViewData {
    @SerializedName("source")
    public String source;

    @SerializedName("state")
    public String state;

    @SerializedName("seekTo")
    public Long seekTo;

    @SerializedName("seekBy")
    public Long seekBy;

    @SerializedName("seekerId")
    public String seekerId;

    @Override
    public void injectData(ViewGroup parent, View view) {
        super.injectData(parent, view);

        if (Assertions.assertInstanceOf(view, ExoView.class)) {
            return;
        }

        ExoView video = (ExoView) view;

        injectSource(video);
        injectState(video);
        injectSeekTo(video);
        injectSeekBy(video);
        injectSeekerId(video);
    }

    private void injectSeekerId(ExoView video) {
        if (seekerId == null) {
            return;
        }

        // If the seeker id is already in the view's registry it is bound now; if not, binding
        // waits for the next layout change, by which time the seeker may be registered.
        if (((ViewRegistry) video.getTag(R.integer.registry)).keySet().contains(seekerId)) {
            video.setSeekerById(seekerId);
        } else {
            // proxy this view in case exoview injected before its seeker
            video.addOnLayoutChangeListener(new OneTimeOnLayoutChangeListener(() -> video.setSeekerById(seekerId)));
        }
    }

    private void injectSeekBy(ExoView video) {
        if (seekBy == null) {
            return;
        }

        // Applied after seekTo, so both can be given in one payload; the result is clamped to the
        // duration.
        video.safeSeekBy(seekBy);
    }

    private void injectSeekTo(ExoView video) {
        if (seekTo == null) {
            return;
        }

        video.safeSeekTo(seekTo);
    }

    private void injectState(ExoView video) {
        // The empty PlayerStateUndefined value is skipped here, so it never reaches setState.
        if (TextUtils.isEmpty(state)) {
            return;
        }

        video.setState(state);
    }

    private void injectSource(ExoView video) {
        if (source == null) {
            return;
        }

        video.setSource(source);
    }
}
