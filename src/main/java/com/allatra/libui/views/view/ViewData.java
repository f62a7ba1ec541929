/*
 * Describes one view as deserialized from JSON under the SerializedName keys, and pushes those
 * properties onto a real Android View. injectData runs a fixed sequence of inject steps. Any field
 * left null or empty means the view keeps its current state for that property, so the same data
 * can be reapplied to a view that already exists. The layout step runs first because later steps
 * cast the view's layout params to PercentParams.
 */
package com.allatra.libui.views.view;

import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.bounce.IgnoreBounce;
import com.allatra.libui.LibUICore;
import com.allatra.libui.R;
import com.allatra.libui.actions.Action;
import com.allatra.libui.commands.Reaction;
import com.allatra.libui.commands.SimpleReaction;
import com.allatra.libui.effects.Effect;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.utils.DataUtils;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.DataInjector;
import com.allatra.libui.views.background.Background;
import com.allatra.libui.views.background.ColorBackground;
import com.allatra.libui.views.border.Border;
import com.allatra.libui.views.border.Bordered;
import com.allatra.libui.views.cassowary.CassowaryParams;
import com.allatra.libui.views.cassowary.Constraints;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.percent.PercentParamsFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewData implements DataInjector {
    @SerializedName("transformation")
    public TransformationMatrix transformation;
    @SerializedName("opacity")
    public Float opacity;
    @SerializedName("enabled")
    public Boolean isEnabled;
    @SerializedName("visibility")
    public Boolean visibility;
    @SerializedName("type")
    public String type = "view";
    @SerializedName("id")
    public String id;
    @SerializedName("w")
    public DimensionUnit w;
    @SerializedName("h")
    public DimensionUnit h;
    @SerializedName("minW")
    public DimensionUnit minW;
    @SerializedName("minH")
    public DimensionUnit minH;
    @SerializedName("maxW")
    public DimensionUnit maxW;
    @SerializedName("maxH")
    public DimensionUnit maxH;
    /**
     * The JSON keys x and y are stored as the left and top margins.
     */
    @SerializedName("x")
    public DimensionUnit margin_left;
    @SerializedName("y")
    public DimensionUnit margin_top;
    @SerializedName("right")
    public DimensionUnit margin_right;
    @SerializedName("bottom")
    public DimensionUnit margin_bottom;
    @SerializedName("padding")
    public DimensionUnit padding;
    @SerializedName("paddingLeft")
    public DimensionUnit paddingLeft;
    @SerializedName("paddingTop")
    public DimensionUnit paddingTop;
    @SerializedName("paddingRight")
    public DimensionUnit paddingRight;
    @SerializedName("paddingBottom")
    public DimensionUnit paddingBottom;
    @SerializedName("onClick")
    public String onClickCallback;
    /**
     * Maps an event name to the reactions it triggers. injectEvents adds the onClick shorthand to
     * this map for the duration of one injection.
     */
    @SerializedName("events")
    public Map<String, List<Reaction>> eventMap = new HashMap<>();
    @SerializedName("action")
    public String actionName;
    @SerializedName("actionData")
    public Action actionData;
    /**
     * A value of 0 or more installs a click-bounce guard; a negative value removes the guard.
     */
    @SerializedName("clickThreshold")
    public Long clickThreshold;
    @SerializedName("childViews")
    public List<ViewData> childViews = new ArrayList<>();
    @SerializedName("isTransparentForTap")
    public Boolean isTransparentForTap;
    /**
     * Any combination of the letters x, y, l, t, r and b; see injectGravity.
     */
    @SerializedName("gravity")
    public String gravity;
    /**
     * Contains x and/or y to centre the view horizontally and/or vertically inside a parent whose
     * layout params are PercentParams.
     */
    @SerializedName("center")
    public String center;
    @SerializedName("effect")
    public List<Effect> effects;
    @SerializedName("border")
    public Border border;
    @SerializedName("bgColor")
    public Shade bgColor;
    @SerializedName("elevation")
    public Float elevation;
    @SerializedName("useHardwareAcceleration")
    public Boolean useHardwareAcceleration;
    @SerializedName("constraints")
    public Constraints constraints;
    @SerializedName("zIndex")
    public Float z;
    @SerializedName("background")
    public Background background;
    @SerializedName("aspectRatio")
    public AspectRatio aspectRatio;

    @Override
    public void injectData(ViewGroup parent, View view) {
        injectPercentParams(parent, view);
        injectConstraints(view);
        injectGravity(view);
        injectTransformations(view);
        injectHA(view);
        injectOpacity(view);
        injectVisibility(view);
        injectEnabled(view);
        // Must run directly before injectBackground. It replaces the background field with a
        // ColorBackground, so when both fields are set, bgColor wins.
        injectBgColor(view);
        injectBackground(view);
        injectEffects(view);
        injectBorder(view);
        injectElevation(view);
        injectZ(view);
        injectClickThreshold(view);
        injectTapTransparency(view);
        injectEvents(view);
        injectAction(view);
    }

    /**
     * Copies the size, margin, padding and aspect fields into the view's PercentParams, reusing
     * the existing params or creating new ones through PercentParamsFactory. A field is written
     * only when it is set and differs from the current value. That check calls equals on the
     * current value, so the current values must be non-null. setLayoutParams, which requests a new
     * layout, is called only when something was written or the params are new.
     */
    protected void injectPercentParams(ViewGroup parent, View view) {
        // The parent's params are needed only for centring.
        PercentParams parentParams =
                (parent != null && parent.getLayoutParams() != null && parent.getLayoutParams() instanceof PercentParams)
                        ? (PercentParams) parent.getLayoutParams()
                        : null;
        boolean isDataInjected = false;
        PercentParams params;
        if (view.getLayoutParams() != null && view.getLayoutParams() instanceof PercentParams) {
            params = (PercentParams) view.getLayoutParams();
        } else {
            params = PercentParamsFactory.create(parent, view);
            isDataInjected = true;
        }
        if (w != null && !params.percent().percent_width.equals(w)) {
            params.percent().percent_width = w;
            isDataInjected = true;
        }
        if (h != null && !params.percent().percent_height.equals(h)) {
            params.percent().percent_height = h;
            isDataInjected = true;
        }
        if (minW != null && !params.percent().min_width.equals(minW)) {
            params.percent().min_width = minW;
            isDataInjected = true;
        }
        if (minH != null && !params.percent().min_height.equals(minH)) {
            params.percent().min_height = minH;
            isDataInjected = true;
        }
        if (maxW != null && !params.percent().max_width.equals(maxW)) {
            params.percent().max_width = maxW;
            isDataInjected = true;
        }
        if (maxH != null && !params.percent().max_height.equals(maxH)) {
            params.percent().max_height = maxH;
            isDataInjected = true;
        }
        if (margin_left != null && !params.percent().margin_left.equals(margin_left)) {
            params.percent().margin_left = margin_left;
            isDataInjected = true;
        }
        if (margin_top != null && !params.percent().margin_top.equals(margin_top)) {
            params.percent().margin_top = margin_top;
            isDataInjected = true;
        }
        if (margin_right != null && !params.percent().margin_right.equals(margin_right)) {
            params.percent().margin_right = margin_right;
            isDataInjected = true;
        }
        if (margin_bottom != null && !params.percent().margin_bottom.equals(margin_bottom)) {
            params.percent().margin_bottom = margin_bottom;
            isDataInjected = true;
        }

        // Centring derives equal margins for both sides from the view's own size and the parent's
        // size through UIUtils. This overrides any x/right or y/bottom values set just above.
        // Parents without PercentParams skip this step.
        if (center != null && parentParams != null) {
            if (center.contains("x")) {
                DimensionUnit margins = UIUtils.getMarginsForCenterPosition(
                        params.percent().percent_width, parentParams.percent().percent_width);

                params.percent().margin_left = margins;
                params.percent().margin_right = margins;
            }

            if (center.contains("y")) {
                DimensionUnit margins = UIUtils.getMarginsForCenterPosition(
                        params.percent().percent_height, parentParams.percent().percent_height);

                params.percent().margin_top = margins;
                params.percent().margin_bottom = margins;
            }
        }

        // The shorthand is written when any of the four sides differs from it. The
        // per-side values below then take precedence over it.
        if (padding != null) {
            if (!params.percent().padding_left.equals(padding)
                    || !params.percent().padding_top.equals(padding)
                    || !params.percent().padding_right.equals(padding)
                    || !params.percent().padding_bottom.equals(padding)) {
                params.percent().padding_left = padding;
                params.percent().padding_top = padding;
                params.percent().padding_right = padding;
                params.percent().padding_bottom = padding;
                isDataInjected = true;
            }
        }
        if (paddingLeft != null && !params.percent().padding_left.equals(paddingLeft)) {
            params.percent().padding_left = paddingLeft;
            isDataInjected = true;
        }
        if (paddingTop != null && !params.percent().padding_top.equals(paddingTop)) {
            params.percent().padding_top = paddingTop;
            isDataInjected = true;
        }
        if (paddingRight != null && !params.percent().padding_right.equals(paddingRight)) {
            params.percent().padding_right = paddingRight;
            isDataInjected = true;
        }
        if (paddingBottom != null && !params.percent().padding_bottom.equals(paddingBottom)) {
            params.percent().padding_bottom = paddingBottom;
            isDataInjected = true;
        }

        // Each aspect component is written on its own, so a ratio can be given without x and y, or
        // the reverse.
        if (aspectRatio != null)
            if (aspectRatio.ratio != null && params.percent().aspect_ratio != aspectRatio.ratio) {
                params.percent().aspect_ratio = aspectRatio.ratio;
                isDataInjected = true;
            }
        if (aspectRatio != null)
            if (aspectRatio.x != null && params.percent().aspect_ratio_x != aspectRatio.x) {
                params.percent().aspect_ratio_x = aspectRatio.x;
                isDataInjected = true;
            }
        if (aspectRatio != null)
            if (aspectRatio.y != null && params.percent().aspect_ratio_y != aspectRatio.y) {
                params.percent().aspect_ratio_y = aspectRatio.y;
                isDataInjected = true;
            }

        if (isDataInjected) {
            view.setLayoutParams((ViewGroup.LayoutParams) params);
        }
    }

    /**
     * true forces a hardware layer and false a software layer; null keeps the view's current layer
     * type.
     */
    private void injectHA(View target) {
        if (useHardwareAcceleration == null) return;

        if (useHardwareAcceleration) target.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else target.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Rotation and scale are set directly on the View, while pivot and translation are stored in
     * the PercentParams instead.
     */
    private void injectTransformations(View target) {
        if (transformation == null) return;
        // Relies on injectPercentParams having already installed PercentParams on the view.
        PercentParams p = (PercentParams) target.getLayoutParams();

        if (transformation.rotation != null) target.setRotation(transformation.rotation);
        if (transformation.scaleX != null) target.setScaleX(transformation.scaleX);
        if (transformation.scaleY != null) target.setScaleY(transformation.scaleY);

        if (transformation.pivotX != null) p.percent().pivot_x = transformation.pivotX;
        if (transformation.pivotY != null) p.percent().pivot_y = transformation.pivotY;
        if (transformation.translationX != null)
            p.percent().translate_x = transformation.translationX;
        if (transformation.translationY != null)
            p.percent().translate_y = transformation.translationY;
    }

    private void injectClickThreshold(View target) {
        if (clickThreshold == null) return;

        // A threshold of 0 or more installs an IgnoreBounce guard under the click_bounce tag; a
        // negative value clears the tag.
        if(clickThreshold>=0)
        target.setTag(R.integer.click_bounce, new IgnoreBounce(clickThreshold));
        else target.setTag(R.integer.click_bounce, null);
    }

    private void injectTapTransparency(View target) {
        if (isTransparentForTap == null) return;

        // A view that is transparent for taps is made non-clickable.
        target.setClickable(!isTransparentForTap);
    }

    /**
     * Only views whose layout params are CassowaryParams take constraints. The given constraints
     * are merged into the existing ones instead of replacing them.
     */
    private void injectConstraints(View target) {
        if (target.getLayoutParams() == null || !(target.getLayoutParams() instanceof CassowaryParams)
                || constraints == null) return;

        CassowaryParams p = (CassowaryParams) target.getLayoutParams();
        DataUtils.merge(p.getRawConstraints(), constraints);
    }

    private void injectZ(View view) {
        if (z == null) return;

        // ViewCompat handles platforms before Lollipop. From Lollipop on, the outline provider is
        // cleared, so the view has no outline even though it has a z value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            ViewCompat.setTranslationZ(view, z);
        else {
            view.setTranslationZ(z);
            view.setOutlineProvider(null);

        }
    }

    private void injectElevation(View view) {
        if (elevation == null) return;

        // Same platform split as injectZ, but the outline provider is left untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            ViewCompat.setElevation(view, elevation);
        else view.setElevation(elevation);

    }

    /**
     * Effects run in list order. Each one is prepared with this data object and then applied to
     * the view.
     */
    private void injectEffects(View view) {
        if (effects == null) return;
        for (Effect effect : effects) {
            effect.prepare(this);
            effect.apply(view);
        }
    }

    /**
     * Needs the Screen stored in the view's screen tag. A named action is played only if the
     * actions manager is able to play it. When both are given, the inline actionData is played as
     * well.
     */
    private void injectAction(View view) {
        if (actionName == null && actionData == null) return;
        Screen currentScreen = (Screen) view.getTag(R.integer.screen);

        if (actionName != null) {
            currentScreen.getResourceNode().actionsManager.playIfAble(view, actionName);
        }
        if (actionData != null) {
            currentScreen.getResourceNode().actionsManager.playAction(view, actionData);
        }
    }

    /**
     * Wraps onClickCallback in a SimpleReaction and appends it to the onClick list, creating that
     * list if it is absent. The reaction is returned so the caller can remove it again.
     */
    protected Reaction injectSimpleOnClick() {
        Reaction r = new SimpleReaction(onClickCallback);
        if (!eventMap.containsKey("onClick"))
            eventMap.put("onClick", new ArrayList<>());

        eventMap.get("onClick").add(r);
        return r;
    }

    /**
     * Hands each event's non-null reaction list to the event core for this view.
     */
    private void injectEvents(View view) {
        if (onClickCallback == null && eventMap.isEmpty()) return;

        Reaction reaction = null;
        if (onClickCallback != null) {
            reaction = injectSimpleOnClick();
        }


        for (Map.Entry<String, List<Reaction>> s : eventMap.entrySet()) {
            String event = s.getKey();
            if (s.getValue() != null)
                LibUICore.getEventCore().applyIfAble(view, event, s.getValue());

            // the simple onClick reaction is only added temporarily
            if (reaction != null && s.getValue() != null && s.getValue().contains(reaction)) s.getValue().remove(reaction);
        }
    }

    private void injectEnabled(View view) {
        if (isEnabled == null) return;
        view.setEnabled(isEnabled);
    }

    /**
     * Only rewrites the background field, discarding any background from JSON. The view itself
     * changes only when injectBackground runs.
     */
    public void injectBgColor(View view) {
        if (bgColor == null) return;

        background = new ColorBackground();
        ((ColorBackground) background).type = "color";
        ((ColorBackground) background).color = bgColor;
    }

    public void injectBackground(View view) {

        if (background == null) return;

        background.injectBackground(view);
    }

    /**
     * Each letter is tested independently and the flags are OR-ed, so "xt" gives CENTER_HORIZONTAL
     * | TOP. Unknown letters are ignored, and a string with none of these letters yields 0.
     */
    private void injectGravity(View view) {
        if (gravity == null) return;
        int grav = 0;
        if (gravity.contains("x")) grav = grav | Gravity.CENTER_HORIZONTAL;
        if (gravity.contains("y")) grav = grav | Gravity.CENTER_VERTICAL;
        if (gravity.contains("l")) grav = grav | Gravity.LEFT;
        if (gravity.contains("t")) grav = grav | Gravity.TOP;
        if (gravity.contains("r")) grav = grav | Gravity.RIGHT;
        if (gravity.contains("b")) grav = grav | Gravity.BOTTOM;

        PercentParams params = (PercentParams) view.getLayoutParams();
        params.setGravity(grav);
    }

    public void injectOpacity(View target) {
        if (opacity == null) return;

        target.setAlpha(opacity);
    }

    private void injectVisibility(View target) {
        if (visibility == null) return;

        // false maps to GONE, so a hidden view also gives up its layout space.
        target.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Brings the border in line with the current field, then invalidates the view so the change is
     * redrawn.
     */
    public void injectOrRemoveBorder(View view) {
        if (border == null) {
            removeBorder(view);
        } else injectBorder(view);
        view.invalidate();
    }

    /**
     * Clears the border helper and strips the view's background, then reapplies this data's own
     * background so that only the border disappears.
     */
    protected void removeBorder(View view) {
        if (view instanceof Bordered) {
            ((Bordered) view).getBorderHelper().setBorder(null);
        }
        UIUtils.removeBackground(view);

        injectBackground(view);
    }

    /**
     * Views that do not implement Bordered are left unchanged.
     */
    protected void injectBorder(View view) {
        if (border == null) return;

        if (view instanceof Bordered) {
            ((Bordered) view).getBorderHelper().setBorder(border);
        }
    }
}
