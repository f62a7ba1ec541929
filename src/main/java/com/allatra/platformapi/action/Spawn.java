package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONObject;

import java.util.List;

/**
 * Runs "actions" together; done when the longest is.
 */
class Spawn extends Action {
    private final List<Action> actions;

    Spawn(JSONObject json) {
        super(json);
        actions = createAll(json.optJSONArray("actions"));
    }

    @Override
    public void startWithTarget(UIEntity target) {
        super.startWithTarget(target);
        for (Action action : actions) {
            action.startWithTarget(target);
        }
    }

    @Override
    public float step(float dt) {
        float left = dt;
        for (Action action : actions) {
            if (!action.isDone()) {
                left = Math.min(left, action.step(dt));
            }
        }
        return isDone() ? left : 0;
    }

    @Override
    public boolean isDone() {
        for (Action action : actions) {
            if (!action.isDone()) {
                return false;
            }
        }
        return true;
    }
}
