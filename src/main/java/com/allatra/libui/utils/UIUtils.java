package com.allatra.libui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.commons.utils.bounce.Bounce;
import com.allatra.libui.R;
import com.allatra.libui.actions.interpolators.InterpolatorData;
import com.allatra.libui.drawables.PercentRoundRectShape;
import com.allatra.libui.bridge.pojo.StatusBarPojo;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.screenmanager.ScreenManager;
import com.allatra.libui.views.gestures.GestureProxy;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.percent.PercentParamsNode;
import com.allatra.libui.views.proxy.ClickListenerProxy;
import com.allatra.libui.views.proxy.FocusListenerProxy;
import com.allatra.libui.views.proxy.LongClickListenerProxy;
import com.allatra.libui.views.text.IEditText;
import com.allatra.libui.views.text.PercentTextHelper;
import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.libui.views.view.Shade;
import com.allatra.libui.views.view.ViewPort;

import java.io.File;
import java.util.List;

import rx.functions.Action1;

/**
 * Helpers for the views built from JSON: screen and status bar, keyboard, layout, listener proxies,
 * backgrounds, text sizes and image placement.
 */
public class UIUtils {

    //***** SCREEN AND STATUS BAR *****//

    /**
     * The whole display in pixels, system bars included.
     */
    public static Point getActualScreenSize(Context context) {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * Applies the settings to the foreground activity (or the last one); null or no activity does
     * nothing.
     */
    public static void setupStatusBar(StatusBarPojo pojo) {
        Activity activity = LibCommonsCore.getLifecycleMonitor().getForegroundObserver().getValue();
        if (activity == null) {
            activity = LibCommonsCore.getLifecycleMonitor().getLastInstanceOf(Activity.class);
        }
        if (pojo == null || activity == null) return;
        Window window = activity.getWindow();
        if (pojo.color != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(pojo.color.getDec());
        }
        if (pojo.isLight != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(pojo.isLight
                    ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        if (pojo.isHidden != null) {
            if (pojo.isHidden) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }

    //***** KEYBOARD AND FOCUS *****//

    /**
     * Focuses the view target of the top screen and shows the keyboard for it.
     */
    public static void showKeyboardIfAble(ScreenManager manager, String target) {
        Screen screen = manager.getScreen(null);
        View view = screen == null ? null : screen.getRegistry().get(target);
        if (Assertions.assertNonNull(view, "Can't show the keyboard for %s!", target)) return;
        if (view instanceof IEditText) {
            view = ((IEditText) view).getPercentEditText();
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard of the view's window and takes the focus from the field in the view.
     */
    public static void hideKeyboardForced(View view) {
        if (view == null) return;
        View focused = view.findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static View getDeepestFocusedChild(ViewGroup root) {
        return root.findFocus();
    }

    /**
     * Whether the point (screen coordinates) lies on the target view.
     */
    public static boolean isPointOnSameLevelAs(View view, PointF point, View target) {
        if (target == null) return false;
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + target.getWidth(), location[1] + target.getHeight());
        return rect.contains((int) point.x, (int) point.y);
    }

    //***** LAYOUT *****//

    /**
     * Sets the view's size and its left and top margins: as percent values when its params are
     * PercentParams, else in pixels of the parent's size.
     */
    public static void updateLayoutParams(View view, DimensionUnit w, DimensionUnit h, DimensionUnit x, DimensionUnit y) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) return;
        if (params instanceof PercentParams) {
            PercentParamsNode node = ((PercentParams) params).percent();
            node.percent_width = w;
            node.percent_height = h;
            node.margin_left = x;
            node.margin_top = y;
        } else {
            View parent = view.getParent() instanceof View ? (View) view.getParent() : view;
            Context context = view.getContext();
            params.width = Math.round(w.getSizeInPixel(context, parent.getWidth()));
            params.height = Math.round(h.getSizeInPixel(context, parent.getHeight()));
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).leftMargin = Math.round(x.getSizeInPixel(context, parent.getWidth()));
                ((ViewGroup.MarginLayoutParams) params).topMargin = Math.round(y.getSizeInPixel(context, parent.getHeight()));
            }
        }
        view.setLayoutParams(params);
    }

    /**
     * Width inside the padding.
     */
    public static float getContentW(View view) {
        return Math.max(0, view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
    }

    public static float getContentH(View view) {
        return Math.max(0, view.getHeight() - view.getPaddingTop() - view.getPaddingBottom());
    }

    /**
     * Width inside the padding, or byDefault while the view has no size yet.
     */
    public static int getContentW(View view, int byDefault) {
        return view.getWidth() == 0 ? byDefault : (int) getContentW(view);
    }

    public static int getContentH(View view, int byDefault) {
        return view.getHeight() == 0 ? byDefault : (int) getContentH(view);
    }

    /**
     * The margin on each side that centres a child of the given size in its parent: in "%" of the
     * parent for a "%" child, else in the unit both share.
     */
    public static DimensionUnit getMarginsForCenterPosition(DimensionUnit child, DimensionUnit parent) {
        if ("%".equals(child.type)) {
            return new DimensionUnit((100f - child.size) / 2f, "%");
        }
        if (child.type.equals(parent.type) && child.size >= 0 && parent.size >= 0) {
            return new DimensionUnit((parent.size - child.size) / 2f, child.type);
        }
        Assertions.fail("Can't center %s in %s!", child, parent);
        return new DimensionUnit(0f, "px");
    }

    //***** SCREENS AND TRAVERSAL *****//

    /**
     * The screen the view (or its nearest tagged ancestor) was built into.
     */
    public static Screen getScreenRecursively(View view) {
        for (Object current = view; current instanceof View; current = ((View) current).getParent()) {
            Object screen = ((View) current).getTag(R.integer.screen);
            if (screen instanceof Screen) return (Screen) screen;
        }
        return null;
    }

    /**
     * Calls action for every view below the given one.
     */
    public static void iterateChildren(View view, Action1<View> action) {
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            action.call(group.getChildAt(i));
            iterateChildren(group.getChildAt(i), action);
        }
    }

    //***** LISTENER PROXIES *****//

    public static FocusListenerProxy getFocusProxy(View view) {
        Object proxy = view.getTag(R.id.focus_proxy);
        if (proxy instanceof FocusListenerProxy) return (FocusListenerProxy) proxy;
        FocusListenerProxy created = new FocusListenerProxy();
        view.setTag(R.id.focus_proxy, created);
        view.setOnFocusChangeListener(created);
        return created;
    }

    public static ClickListenerProxy getClickListenerProxy(View view, Bounce bounce) {
        Object proxy = view.getTag(R.id.click_proxy);
        if (proxy instanceof ClickListenerProxy) return (ClickListenerProxy) proxy;
        ClickListenerProxy created = new ClickListenerProxy(bounce);
        view.setTag(R.id.click_proxy, created);
        view.setOnClickListener(created);
        return created;
    }

    public static LongClickListenerProxy getLongClickListenerProxy(View view) {
        Object proxy = view.getTag(R.id.long_click_proxy);
        if (proxy instanceof LongClickListenerProxy) return (LongClickListenerProxy) proxy;
        LongClickListenerProxy created = new LongClickListenerProxy();
        view.setTag(R.id.long_click_proxy, created);
        view.setOnLongClickListener(created);
        return created;
    }

    public static GestureProxy getOnTouchProxy(View view) {
        Object proxy = view.getTag(R.id.touch_proxy);
        if (proxy instanceof GestureProxy) return (GestureProxy) proxy;
        GestureProxy created = new GestureProxy(view);
        view.setTag(R.id.touch_proxy, created);
        view.setOnTouchListener(created);
        return created;
    }

    //***** BACKGROUND AND EFFECTS *****//

    public static Shade getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            return new Shade(((ColorDrawable) background).getColor());
        }
        if (background instanceof GradientDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && ((GradientDrawable) background).getColor() != null) {
            return new Shade(((GradientDrawable) background).getColor().getDefaultColor());
        }
        return new Shade(Color.TRANSPARENT);
    }

    /**
     * A rounded background keeps its shape and takes the colour.
     */
    public static void setBackgroundColor(View view, Shade color) {
        if (view.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) view.getBackground()).setColor(color.getDec());
        } else {
            view.setBackgroundColor(color.getDec());
        }
    }

    public static void removeBackground(View view) {
        view.setBackground(null);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * An effect is drawn over the view (its foreground), so it leaves the background alone.
     */
    public static void setViewEffect(View view, Drawable effect) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setForeground(effect);
        } else {
            view.setBackground(effect);
        }
    }

    /**
     * Makes the list hold four corner radii from the top left, clockwise, taking one to three given
     * as CSS does; an empty list becomes four zeros.
     */
    public static void normalizeCornerRadius(List<DimensionUnit> radius) {
        if (radius.isEmpty()) {
            radius.add(new DimensionUnit(0f, "px"));
        }
        int given = Math.min(radius.size(), 4);
        DimensionUnit[] corners = new DimensionUnit[4];
        for (int corner = 0; corner < 4; corner++) {
            corners[corner] = radius.get(PercentRoundRectShape.cssIndex(given, corner));
        }
        radius.clear();
        for (DimensionUnit corner : corners) {
            radius.add(corner);
        }
    }

    //***** TEXT *****//

    /**
     * Height of the view's text laid out in width w at the given size; a "%" size is taken as the
     * present text size, since the height it is a percent of is what is being measured.
     */
    public static int measureTextHeight(TextView textView, int w, DimensionUnit size) {
        TextPaint paint = new TextPaint(textView.getPaint());
        if (!"%".equals(size.type)) {
            paint.setTextSize(size.getSizeInPixel(textView.getContext(), 0));
        }
        int width = Math.max(1, w - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight());
        CharSequence text = textView.getText();
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(textView.getLineSpacingExtra(), textView.getLineSpacingMultiplier())
                .setIncludePad(textView.getIncludeFontPadding())
                .setMaxLines(textView.getMaxLines())
                .build();
        int lines = Math.max(1, Math.min(layout.getLineCount(), textView.getMaxLines()));
        return layout.getLineBottom(lines - 1) + textView.getCompoundPaddingTop() + textView.getCompoundPaddingBottom();
    }

    /**
     * The largest size up to fontSize at which the text fits the view's width on one line. Before the
     * view has a size, the present text size.
     */
    public static float calcFontSizeForSingleLine(TextView textView, float fontSize) {
        if (fontSize <= 0) return textView.getTextSize();
        int available = textView.getMeasuredWidth() - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
        if (available <= 0) return fontSize;
        TextPaint paint = new TextPaint(textView.getPaint());
        paint.setTextSize(fontSize);
        float textWidth = paint.measureText(textView.getText().toString());
        if (textWidth <= available) return fontSize;
        return Math.max(PercentTextHelper.MIN_TEXT_SIZE, fontSize * available / textWidth);
    }

    /**
     * The size of a text that grows its view: the raw size of height h; before the view has a
     * size, the present text size.
     */
    public static float calcFontSizeForStretch(TextView textView, DimensionUnit rawSize, float w, float h, boolean multiline) {
        float size = rawSize.getSizeInPixel(textView.getContext(), h);
        return size > 0 ? size : textView.getTextSize();
    }

    /**
     * A font file (asset or path) or a family name; null is the default font.
     */
    public static Typeface createTypeface(Context context, String fontFamily) {
        if (TextUtils.isEmpty(fontFamily)) return Typeface.DEFAULT;
        try {
            return Typeface.createFromAsset(context.getAssets(), fontFamily);
        } catch (RuntimeException notAnAsset) {
            if (new File(fontFamily).isFile()) {
                return Typeface.createFromFile(fontFamily);
            }
            return Typeface.create(fontFamily, Typeface.NORMAL);
        }
    }

    //***** IMAGE *****//

    /**
     * Sizes and places an image view in its container by scale mode: "" fits the image (or its
     * viewport) inside, "center" fills the container, cropping, "noScale" keeps the image's own
     * pixels, "clipToFit" stretches it to the container (the meaning of the modes is not in the
     * sources). inParentScale (percent) scales the result; the anchors (percent) share out the room
     * left over, 50% centring. With a viewport only that part of the image shows.
     */
    public static void repositionView(View image, View container, String scaleMode, DimensionUnit anchorX, DimensionUnit anchorY,
                                      ViewPort viewport, float inParentScale, int intrinsicW, int intrinsicH) {
        if (!(image.getLayoutParams() instanceof PercentParams)) return;
        Context context = image.getContext();
        float containerW = referenceSize(container.getLayoutParams() == null ? -1 : container.getLayoutParams().width, container.getWidth());
        float containerH = referenceSize(container.getLayoutParams() == null ? -1 : container.getLayoutParams().height, container.getHeight());
        float shownW = viewport != null ? viewport.w : intrinsicW;
        float shownH = viewport != null ? viewport.h : intrinsicH;
        if (containerW <= 0 || containerH <= 0 || shownW <= 0 || shownH <= 0) return;

        float scaleX;
        float scaleY;
        switch (scaleMode == null ? "" : scaleMode) {
            case "center":
                scaleX = scaleY = Math.max(containerW / shownW, containerH / shownH);
                break;
            case "noScale":
                scaleX = scaleY = 1f;
                break;
            case "clipToFit":
                scaleX = containerW / shownW;
                scaleY = containerH / shownH;
                break;
            default:
                scaleX = scaleY = Math.min(containerW / shownW, containerH / shownH);
                break;
        }
        scaleX *= inParentScale / 100f;
        scaleY *= inParentScale / 100f;

        float left = place(context, anchorX, containerW - shownW * scaleX, containerW);
        float top = place(context, anchorY, containerH - shownH * scaleY, containerH);
        if (viewport != null) {
            left -= viewport.x * scaleX;
            top -= viewport.y * scaleY;
        }
        PercentParamsNode node = ((PercentParams) image.getLayoutParams()).percent();
        node.percent_width = new DimensionUnit(Math.round(intrinsicW * scaleX) * 1f, "px");
        node.percent_height = new DimensionUnit(Math.round(intrinsicH * scaleY) * 1f, "px");
        node.margin_left = new DimensionUnit((float) Math.round(left), "px");
        node.margin_top = new DimensionUnit((float) Math.round(top), "px");
        node.margin_right = new DimensionUnit(0f, "px");
        node.margin_bottom = new DimensionUnit(0f, "px");
    }

    /**
     * A "%" anchor takes its share of the room left over; any other unit is an offset.
     */
    private static float place(Context context, DimensionUnit anchor, float leftOver, float containerSize) {
        return "%".equals(anchor.type) ? leftOver * anchor.size / 100f : anchor.getSizeInPixel(context, containerSize);
    }

    private static float referenceSize(int fromParams, int measured) {
        return fromParams > 0 ? fromParams : measured;
    }

    //***** STATES AND MISC *****//

    public static int[] checkedState() {
        return new int[]{android.R.attr.state_checked};
    }

    public static int[] enabledState() {
        return new int[]{android.R.attr.state_enabled};
    }

    public static int[] selectedState() {
        return new int[]{android.R.attr.state_selected};
    }

    public static String hexFromDec(int dec) {
        return String.format("#%08X", dec);
    }

    public static boolean isUndefined(InterpolatorData interpolatorData) {
        return interpolatorData == null || TextUtils.isEmpty(interpolatorData.type)
                || "Undefined".equals(interpolatorData.type);
    }
}
