/*
 * Action that fires view reactions immediately and then ends, without playing any animation. It
 * runs either the listed commands or, when there are none, a single reaction built from the legacy
 * callback string.
 */
package com.allatra.libui.actions;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.allatra.libui.animation.AnimationTarget;
import com.allatra.libui.commands.Reaction;
import com.allatra.libui.commands.SimpleReaction;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;

public class CallFunc extends BaseAction {
    @SerializedName("callback")
    public String callback;

    @SerializedName("commands")
    public List<Reaction> reactions = new ArrayList<>();

    @Override
    public void perform(AnimationTarget item, Action0 onEnd) {
        // The callback's reaction is added to the list itself, so it is created on the first
        // perform and reused on later ones.
        if(!TextUtils.isEmpty(callback) && reactions.isEmpty()) {
            reactions.add(new SimpleReaction(callback));
        }
        for (Reaction reaction : reactions) {
            // Every reaction receives the event name "onCallFunc" with a null payload.
            reaction.onViewEvent(item.view(), "onCallFunc", null);
        }
        // Finishes as soon as the reactions have run; the configured duration is not waited for.
        onEnd.call();
    }
}
