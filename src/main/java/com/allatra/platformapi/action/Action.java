package com.allatra.platformapi.action;

import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * A step run on a target by the Director's ticks: each tick hands it the seconds gone by. Actions
 * are JSON objects named by libui's action types ("type"), with an "id" and a "tag" to find them
 * by and a "duration" in seconds; the keys of each type are those of the view property it changes
 * (see Tween) or of libui's action of that type. Types whose meaning the name does not give
 * (tints, progress, counter, sprite sheet, cyclic) are not read.
 */
public abstract class Action {
    protected final int id;
    protected final int tag;
    protected UIEntity target;

    protected Action(JSONObject json) {
        id = json.optInt("id", -1);
        tag = json.optInt("tag", -1);
    }

    /**
     * The action of the JSON's type, or null for a type it does not know.
     */
    public static Action create(JSONObject json) {
        if (json == null) {
            return null;
        }
        String type = json.optString("type");
        switch (type) {
            case "Sequence":
                return new Sequence(json);
            case "Spawn":
                return new Spawn(json);
            case "Repeat":
                return new Repeat(json);
            case "Speed":
                return new Speed(json);
            case "CallFunc":
                return new CallFunc(json);
            default:
                if (Tween.knows(type)) {
                    return new Tween(json, type);
                }
                Timber.w("No action of type %s!", type);
                return null;
        }
    }

    /**
     * The actions of a JSON array, leaving out those of unknown types.
     */
    static List<Action> createAll(JSONArray array) {
        List<Action> actions = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            Action action = create(array.optJSONObject(i));
            if (action != null) {
                actions.add(action);
            }
        }
        return actions;
    }

    public int getId() {
        return id;
    }

    public int getTag() {
        return tag;
    }

    /**
     * Starts (or starts again) on target, which may be null for actions that need none.
     */
    public void startWithTarget(UIEntity target) {
        this.target = target;
    }

    /**
     * Goes on by dt seconds; returns the part of dt left over once the action is done (0 while it
     * is not).
     */
    public abstract float step(float dt);

    public abstract boolean isDone();
}
