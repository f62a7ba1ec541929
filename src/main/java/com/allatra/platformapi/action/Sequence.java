package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONObject;

import java.util.List;

/**
 * Runs "actions" one after the other, each starting from where the one before left its target.
 */
class Sequence extends Action {
    private final List<Action> actions;
    private int index;

    Sequence(JSONObject json) {
        super(json);
        actions = createAll(json.optJSONArray("actions"));
    }

    @Override
    public void startWithTarget(UIEntity target) {
        super.startWithTarget(target);
        index = 0;
        if (!actions.isEmpty()) {
            actions.get(0).startWithTarget(target);
        }
    }

    @Override
    public float step(float dt) {
        while (index < actions.size()) {
            Action action = actions.get(index);
            dt = action.step(dt);
            if (!action.isDone()) {
                return 0;
            }
            if (++index < actions.size()) {
                actions.get(index).startWithTarget(target);
            }
        }
        return dt;
    }

    @Override
    public boolean isDone() {
        return index >= actions.size();
    }
}
