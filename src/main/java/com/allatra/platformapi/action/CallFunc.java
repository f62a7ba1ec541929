package com.allatra.platformapi.action;

import com.allatra.director.Director;
import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Answers the page's "callback" at once, with {"callback"}, through its target's WebView (the
 * action manager's associated target when the action has none).
 */
class CallFunc extends Action {
    private final String callback;
    private boolean done;

    CallFunc(JSONObject json) {
        super(json);
        callback = json.optString("callback");
    }

    @Override
    public void startWithTarget(UIEntity target) {
        super.startWithTarget(target);
        done = false;
    }

    @Override
    public float step(float dt) {
        if (!done) {
            done = true;
            try {
                if (target != null) {
                    Director.getInstance().sendMessage(target, new JSONObject().put("callback", callback));
                } else {
                    Timber.w("CallFunc %s has no target to answer the page through!", callback);
                }
            } catch (JSONException e) {
                Timber.e(e, "Can't answer %s!", callback);
            }
        }
        return dt;
    }

    @Override
    public boolean isDone() {
        return done;
    }
}
