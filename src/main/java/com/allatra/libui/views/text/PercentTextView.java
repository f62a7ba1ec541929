/*
 * Provides a text view whose font size follows a percent-based DimensionUnit and shrink mode, with
 * optional borders and clickable links. Measuring, size changes, text changes, text size, shrink
 * mode and single-line settings are all routed to a PercentTextHelper. BorderHelper rebuilds its
 * paths on every size change and wraps drawing. Link clicks reach the view through
 * notifyLinkClicked and are passed on to the registered listeners.
 */
package com.allatra.libui.views.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.allatra.libui.utils.AttrsUtils;
import com.allatra.libui.views.border.BorderHelper;
import com.allatra.libui.views.border.Bordered;
import com.allatra.libui.views.view.DimensionUnit;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class PercentTextView extends AppCompatTextView implements IText, Bordered {
    private PercentTextHelper textHelper;
    private TextResource textResource;
    private BorderHelper borderHelper = new BorderHelper(this);
    /**
     * Listeners are called in the order they were added.
     */
    private List<Action1<String>> linkListeners = new ArrayList<>();

    public PercentTextView(Context context) {
        super(context);
        init(false);
    }

    public PercentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(true);
        applyAttrs(attrs);
    }

    public PercentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(true);
        applyAttrs(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The helper may rewrite the specs; the lambda then runs the real TextView measure with
        // whatever specs it receives.
        getHelper().onMeasure(widthMeasureSpec, heightMeasureSpec, (w, h) -> super.onMeasure(w, h));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Called after super so the helper sees the new measured size; the border paths are then
        // rebuilt for the new width and height.
        getHelper().onSizeChanged();
        borderHelper.updatePaths(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        borderHelper.dispatchDraw(canvas, (target) -> super.dispatchDraw(target));
    }

    @Override
    public void linkify() {
        setClickable(true);
        // LinkMovementMethod makes link spans in the text respond to taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void notifyLinkClicked(String tag) {
        for (Action1<String> listener : linkListeners) {
            listener.call(tag);
        }
    }

    @Override
    public BorderHelper getBorderHelper() {
        return borderHelper;
    }

    @Override
    public void setTextSize(DimensionUnit textSize) {
        getHelper().setTextSize(textSize);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Runs after super so the new text is in place when the helper recomputes its size.
        getHelper().onSetText();
    }

    @Override
    public void setShrinkMode(String mode) {
        getHelper().setShrinkMode(mode);
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        // The helper's flag is set before super, so any layout triggered by the change already
        // sees the new value.
        getHelper().setSingleLine(singleLine);
        super.setSingleLine(singleLine);
    }

    @Override
    public void setTextGravity(int gravity) {
        setGravity(gravity);
    }

    @Override
    public TextResource getTextResource() {
        // Created once, on first request, and then reused.
        if (textResource == null) {
            textResource = new TextResource();
            textResource.init();
        }
        return textResource;
    }

    public void addLinkListeners(Action1<String> action) {
        linkListeners.add(action);
    }

    public void clearLinkListeners() {
        linkListeners.clear();
    }

    private void init(boolean hasParams) {
        setIncludeFontPadding(false);
        // Views created in code get centred, single-line, black text; views inflated from XML take
        // these settings from their attributes.
        if (!hasParams) {
            setGravity(Gravity.CENTER);
            setSingleLine(true);
            setTextColor(Color.BLACK);
        }
    }

    private void applyAttrs(AttributeSet attrs) {
        // parseITextAttrs applies the XML attributes to this view through its IText methods.
        AttrsUtils.parseITextAttrs(getContext(), attrs, this);
    }

    /**
     * Created lazily because the superclass constructor can call overridden methods such as
     * setText before this class's fields are set; textHelper has no initializer, so an instance
     * created then is kept.
     */
    private PercentTextHelper getHelper() {
        if (textHelper == null) {
            textHelper = new PercentTextHelper(this);
        }
        return textHelper;
    }
}
