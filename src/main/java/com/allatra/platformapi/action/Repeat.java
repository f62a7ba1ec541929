package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONObject;

/**
 * Runs "innerAction" "times" times in a row (1 if not given); a negative number repeats it until
 * it is removed.
 */
class Repeat extends Action {
    private final Action action;
    private final int times;
    private int count;

    Repeat(JSONObject json) {
        super(json);
        action = create(json.optJSONObject("innerAction"));
        times = json.optInt("times", 1);
    }

    @Override
    public void startWithTarget(UIEntity target) {
        super.startWithTarget(target);
        count = 0;
        if (action != null) {
            action.startWithTarget(target);
        }
    }

    @Override
    public float step(float dt) {
        while (!isDone()) {
            float left = action.step(dt);
            if (!action.isDone()) {
                return 0;
            }
            count++;
            if (isDone()) {
                return left;
            }
            action.startWithTarget(target);
            if (left >= dt) {
                // a pass that takes no time runs once a tick
                return 0;
            }
            dt = left;
        }
        return dt;
    }

    @Override
    public boolean isDone() {
        return action == null || (times >= 0 && count >= times);
    }
}
