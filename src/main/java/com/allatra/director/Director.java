package com.allatra.director;

import android.os.Handler;

import com.allatra.platformapi.action.Action;
import com.allatra.platformapi.action.ActionManager;
import com.allatra.platformapi.uiinterfaces.UIEntity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Director {
    private static Director _instance;

    private boolean _isStarted = false;

    private long _lastUpdateTime = 0;
    private ArrayList<ActionManager> _actionManagers = new ArrayList<>();

    private Director() {
        registerActionManager(new ActionManager(0));
    }

    public static Director getInstance() {
        if (_instance == null) {
            _instance = new Director();
        }
        return _instance;
    }

    public void sendMessage(UIEntity entity, JSONObject json) throws JSONException {
        String strCallbackID = json.getString("callback");
        String webMessage;
        if (entity.getRenderApiVersion() > 1) {
            webMessage = "javascript:qq.Bridge.resultForCallback(" + strCallbackID + ",[" + json + "])";
        } else {
            webMessage = "javascript:NativeBridge.resultForCallback(" + strCallbackID + ",[" + json + "])";
        }
        entity.getWebView().loadUrl(webMessage);
    }

    public final ActionManager getActionManager(int id) {
        for (ActionManager manager : _actionManagers) {
            if (manager.getId() == id) {
                return manager;
            }
        }

        return createAndRegisterActionManager(id);
    }

    public final ActionManager createAndRegisterActionManager(int id) {
        ActionManager manager = new ActionManager(id);
        registerActionManager(manager);
        return manager;
    }

    public final void unregisterActionManager(ActionManager manager) {
        _actionManagers.remove(manager);
    }

    public final Action findActionWithTag(int tag) {
        Action action = null;

        for (ActionManager manager : _actionManagers) {
            action = manager.getActionByTag(tag);
            if (action != null) break;
        }

        return action;
    }

    public final Action findActionWithId(int id) {
        Action action = null;

        for (ActionManager manager : _actionManagers) {
            action = manager.getActionById(id);
            if (action != null) break;
        }

        return action;
    }

    public final void start() {
        if (_isStarted) {
            return;
        }

        final Handler handler = new Handler();

        Runnable runnable = () -> {
            long updateTime = System.currentTimeMillis();
            long dt = _lastUpdateTime != 0 ? updateTime - _lastUpdateTime : 0;
            _lastUpdateTime = updateTime;
            update(dt / 1000f);
        };

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(runnable);
            }
        }, 0, 33);

        _isStarted = true;
    }

    public final void update(float dt) {
        for (ActionManager manager : _actionManagers) {
            manager.update(dt);
        }
    }

    private final void registerActionManager(ActionManager manager) {
        _actionManagers.add(manager);
    }
}
