package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;
import com.allatra.platformapi.uiinterfaces.UIEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The actions run by one id of javaBridge.runAction; the Director steps them on each tick and
 * drops those that are done. The target associated with the manager is the target of the actions
 * run without one.
 */
public class ActionManager {
    private final int mId;
    private final List<Action> mActions = new ArrayList<>();
    private UIEntity mTarget;

    public ActionManager(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public Action getActionByTag(int tag) {
        for (Action action : mActions) {
            if (action.getTag() == tag) {
                return action;
            }
        }
        return null;
    }

    public Action getActionById(int id) {
        for (Action action : mActions) {
            if (action.getId() == id) {
                return action;
            }
        }
        return null;
    }

    public void update(float dt) {
        for (Action action : new ArrayList<>(mActions)) {
            action.step(dt);
            if (action.isDone()) {
                mActions.remove(action);
            }
        }
    }

    public void runAction(JSONObject json, BaseView target) {
        Action action = Action.create(json);
        if (action != null) {
            action.startWithTarget(target != null ? target : mTarget);
            mActions.add(action);
        }
    }

    public void removeAllActions() {
        mActions.clear();
    }

    public void associateWithTarget(UIEntity target) {
        mTarget = target;
    }

    public void removeAction(int id) {
        mActions.removeIf(action -> action.getId() == id);
    }
}
