package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONObject;

/**
 * Runs "innerAction" at "speed" times its pace (1 if not given); 0 holds it where it is.
 * javaBridge.setSpeedWithActionId changes the speed while it runs.
 */
public class Speed extends Action {
    private final Action action;
    private float speed;

    Speed(JSONObject json) {
        super(json);
        action = create(json.optJSONObject("innerAction"));
        speed = (float) json.optDouble("speed", 1);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public void startWithTarget(UIEntity target) {
        super.startWithTarget(target);
        if (action != null) {
            action.startWithTarget(target);
        }
    }

    @Override
    public float step(float dt) {
        if (action == null) {
            return dt;
        }
        float left = action.step(dt * speed);
        return action.isDone() && speed > 0 ? left / speed : 0;
    }

    @Override
    public boolean isDone() {
        return action == null || action.isDone();
    }
}
