package com.allatra.platformapi.action;

import android.view.View;

import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.platformapi.drawingapi.BaseView;
import com.allatra.platformapi.uiinterfaces.UIEntity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes view properties evenly over "duration" seconds, from their values when the action
 * starts: MoveBy/MoveTo/SetPosition ("x", "y"), ResizeBy/ResizeTo ("w", "h"), all four in the
 * units of a drawn view's "x" and "w" (a bare number is a percentage of the parent's size);
 * ScaleTo ("scaleX", "scaleY"), ScaleBy ("dScaleX", "dScaleY"), FadeIn, FadeOut, FadeTo
 * ("opacity"), RotateBy/RotateTo ("rotation", degrees), ElevateBy/ElevateTo ("z", pixels); Nop
 * only takes its time. The By types add to the value the view has, the others set it; a key not
 * given leaves its property alone. SetPosition is at once.
 */
class Tween extends Action {
    private static final int X = 0, Y = 1, W = 2, H = 3, SCALE_X = 4, SCALE_Y = 5, ALPHA = 6, ROTATION = 7, Z = 8;

    private static class Change {
        final int property;
        final Object value;
        final boolean by;
        float from, to;

        Change(int property, Object value, boolean by) {
            this.property = property;
            this.value = value;
            this.by = by;
        }
    }

    private final float duration;
    private final List<Change> changes = new ArrayList<>();
    private float elapsed;
    private boolean done;

    static boolean knows(String type) {
        switch (type) {
            case "MoveBy": case "MoveTo": case "SetPosition": case "ResizeBy": case "ResizeTo":
            case "ScaleTo": case "ScaleBy": case "FadeIn": case "FadeOut": case "FadeTo":
            case "RotateBy": case "RotateTo": case "ElevateBy": case "ElevateTo": case "Nop":
                return true;
            default:
                return false;
        }
    }

    Tween(JSONObject json, String type) {
        super(json);
        duration = type.equals("SetPosition") ? 0 : Math.max(0, (float) json.optDouble("duration", 0));
        boolean by = type.endsWith("By");
        switch (type) {
            case "MoveBy": case "MoveTo": case "SetPosition":
                add(X, json.opt("x"), by);
                add(Y, json.opt("y"), by);
                break;
            case "ResizeBy": case "ResizeTo":
                add(W, json.opt("w"), by);
                add(H, json.opt("h"), by);
                break;
            case "ScaleTo":
                add(SCALE_X, json.opt("scaleX"), false);
                add(SCALE_Y, json.opt("scaleY"), false);
                break;
            case "ScaleBy":
                add(SCALE_X, json.opt("dScaleX"), true);
                add(SCALE_Y, json.opt("dScaleY"), true);
                break;
            case "FadeIn":
                add(ALPHA, 1, false);
                break;
            case "FadeOut":
                add(ALPHA, 0, false);
                break;
            case "FadeTo":
                add(ALPHA, json.opt("opacity"), false);
                break;
            case "RotateBy": case "RotateTo":
                add(ROTATION, json.opt("rotation"), by);
                break;
            case "ElevateBy": case "ElevateTo":
                add(Z, json.opt("z"), by);
                break;
        }
    }

    private void add(int property, Object value, boolean by) {
        if (value != null && value != JSONObject.NULL) {
            changes.add(new Change(property, value, by));
        }
    }

    @Override
    public void startWithTarget(UIEntity target) {
        super.startWithTarget(target);
        elapsed = 0;
        done = false;
        if (target instanceof BaseView) {
            for (Change change : changes) {
                change.from = get((BaseView) target, change.property);
                change.to = (change.by ? change.from : 0) + amount((BaseView) target, change);
            }
        }
    }

    @Override
    public float step(float dt) {
        if (done) {
            return dt;
        }
        elapsed += dt;
        float t = duration > 0 ? Math.min(1, elapsed / duration) : 1;
        if (target instanceof BaseView) {
            for (Change change : changes) {
                set((BaseView) target, change.property, change.from + (change.to - change.from) * t);
            }
        }
        done = t >= 1;
        return done ? elapsed - duration : 0;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    private static float amount(BaseView view, Change change) {
        if (change.property > H) {
            return Float.parseFloat(change.value.toString());
        }
        DimensionUnit unit = change.value instanceof Number ? new DimensionUnit(((Number) change.value).floatValue())
                : new DimensionUnit(change.value.toString().trim());
        float of = change.property == X || change.property == W ? view.getParentWidth() : view.getParentHeight();
        return unit.getSizeInPixel(view.getView().getContext(), of);
    }

    private static float get(BaseView target, int property) {
        View view = target.getView();
        switch (property) {
            case X: return target.getX();
            case Y: return target.getY();
            case W: return target.getWidth();
            case H: return target.getHeight();
            case SCALE_X: return view.getScaleX();
            case SCALE_Y: return view.getScaleY();
            case ALPHA: return view.getAlpha();
            case ROTATION: return view.getRotation();
            default: return view.getElevation();
        }
    }

    private static void set(BaseView target, int property, float value) {
        View view = target.getView();
        switch (property) {
            case X: target.setX(value); break;
            case Y: target.setY(value); break;
            case W: target.setWidth(value); break;
            case H: target.setHeight(value); break;
            case SCALE_X: view.setScaleX(value); break;
            case SCALE_Y: view.setScaleY(value); break;
            case ALPHA: view.setAlpha(value); break;
            case ROTATION: view.setRotation(value); break;
            default: view.setElevation(value); break;
        }
    }
}
