package com.allatra.libui.actions;

import android.view.View;

import com.allatra.libui.animation.ViewTarget;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * The named actions of a screen, and playing actions on its views.
 */
public class ActionsManager {
    private final Map<String, Action> actions = new HashMap<>();

    /**
     * Adds or replaces actions; null adds nothing.
     */
    public void addActions(Map<String, Action> newActions) {
        if (newActions != null) {
            actions.putAll(newActions);
        }
    }

    public Map<String, Action> getActions() {
        return actions;
    }

    /**
     * Plays the action of that name, if the screen has one.
     */
    public void playIfAble(View view, String name) {
        Action action = actions.get(name);
        if (action == null) {
            Timber.w("No action %s to play!", name);
            return;
        }
        playAction(view, action);
    }

    public void playAction(View view, Action action) {
        action.perform(new ViewTarget(view));
    }
}
