/*
 * Sizes a TextView's font from a DimensionUnit according to a shrink mode: "none", "stretch",
 * "fit" or "ellipsize". The owning view forwards its measure, size-change and set-text events
 * here. onMeasure may rewrite the measure specs before passing them to the callback, which runs
 * the real measure. setShrinkMode always undoes the previous mode through restoreConfiguration
 * before applying the new one. In "stretch" it swaps entries in the view's PercentParams and keeps
 * the originals in rawW, rawH, rawMinW and rawMinH, which calcActualW and calcActualH also read;
 * "stretch" and "fit" require the layout params to implement PercentParams.
 */
package com.allatra.libui.views.text;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.view.DimensionUnit;

import rx.functions.Action2;

public class PercentTextHelper {
    public static final int MIN_TEXT_SIZE = 2;
    public static final int TEXT_SIZE_STEP = 1;

    private final TextView textView;

    /**
     * Defaults to 100% of the reference size; in "none" that reference is the view's height, so
     * the text fills the height.
     */
    private DimensionUnit rawTextSize = new DimensionUnit(100f, "%");
    private String shrinkMode = "fit";
    private boolean isSingleLine;

    /**
     * Non-null only while "stretch" is active; calcActualW and calcActualH then size the box from
     * the parent's content size rather than from the last measured size.
     */
    private DimensionUnit rawW;
    private DimensionUnit rawH;
    private DimensionUnit rawMinW;
    private DimensionUnit rawMinH;

    public PercentTextHelper(TextView textView) {
        this.textView = textView;
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec, Action2<Integer, Integer> callback) {
        switch (shrinkMode) {
            case "none":
                // The size is a share of the height the parent offers: for example, 50% with a
                // 200px spec gives 100px text.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rawTextSize.getSizeInPixel(textView.getContext(), MeasureSpec.getSize(heightMeasureSpec)));
                break;

            case "stretch":
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getMaxTextSize());
                if (isSingleLine) {
                    // A single line may grow freely in width, and multiple lines may grow in
                    // height; the offered size is kept only as a hint.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.UNSPECIFIED);
                } else {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED);
                }
                break;

            case "fit":
                PercentParams layoutParams = ((PercentParams) textView.getLayoutParams());
                // Applies only when height is "auto" and the parent gives an AT_MOST bound: the
                // height shrinks to the measured text and becomes exact, so AT_MOST 300 with 120px
                // of text gives EXACTLY 120.
                if (layoutParams.percent().percent_height.type.equals("auto") && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                    int w = MeasureSpec.getSize(widthMeasureSpec);
                    int actualHeight = UIUtils.measureTextHeight(textView, w, rawTextSize);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(heightMeasureSpec), actualHeight), MeasureSpec.EXACTLY);
                }
                break;
        }
        // Any other mode, such as "ellipsize", passes the specs through unchanged.
        callback.call(widthMeasureSpec, heightMeasureSpec);
    }

    public void onSizeChanged() {
        // Percent sizes depend on the measured height, so they are recomputed here; "fit" is
        // re-applied because autosizing is enabled only once the view has a height.
        setTextSize(rawTextSize);
        if (shrinkMode.equals("fit")) {
            setShrinkMode(shrinkMode);
        }
    }

    public void setTextSize(DimensionUnit textSize) {
        rawTextSize = textSize;
        switch (shrinkMode) {
            case "none":
            // "default" also covers "ellipsize" and any unrecognised mode.
            default:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rawTextSize.getSizeInPixel(textView.getContext(), textView.getMeasuredHeight()));
                break;
            case "stretch":
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getMaxTextSize());
                break;
            case "fit":
                if (isSingleLine) {
                    // Starts from the percent of the measured height, then lets UIUtils shrink it
                    // until the text fits on one line.
                    float fontSize = rawTextSize.getSizeInPixel(textView.getContext(), textView.getMeasuredHeight());
                    float maxTextSize = UIUtils.calcFontSizeForSingleLine(this.textView, fontSize);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
                } else {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getMaxTextSize());
                }
                // Re-running setShrinkMode rebuilds the autosize range using the new maximum text
                // size.
                setShrinkMode(shrinkMode);
                break;
        }

    }

    public void onSetText() {
        if (shrinkMode != null) {
            setTextSize(rawTextSize);
        }
    }

    public void setShrinkMode(String shrinkMode) {
        // Must run before the field is reassigned, because restoreConfiguration switches on the
        // old mode.
        restoreConfiguration();
        this.shrinkMode = shrinkMode;

        switch (shrinkMode) {
            case "stretch":
                PercentParams layoutParams = ((PercentParams) textView.getLayoutParams());
                rawW = layoutParams.percent().percent_width;
                rawH = layoutParams.percent().percent_height;
                rawMinW = layoutParams.percent().min_width;
                rawMinH = layoutParams.percent().min_height;
                // The original percent size becomes the minimum, so the view never drops below its
                // configured box, while the axis the text grows along is switched to "auto".
                layoutParams.percent().min_width = rawW;
                layoutParams.percent().min_height = rawH;
                if (isSingleLine) {
                    layoutParams.percent().percent_width = new DimensionUnit(-2f, "auto");
                } else {
                    layoutParams.percent().percent_height = new DimensionUnit(-2f, "auto");
                }
                break;

            case "fit":
                // Autosizing is skipped until the view has a height; onSizeChanged retries it
                // later. The range runs from 2px up to at least 3px, in 1px steps, which keeps the
                // maximum above the minimum.
                if (textView.getHeight() > 0 && !isSingleLine) {
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, MIN_TEXT_SIZE, (int) Math.max(3, getMaxTextSize()), TEXT_SIZE_STEP, TypedValue.COMPLEX_UNIT_PX);
                }
                break;

            case "ellipsize":
                textView.setEllipsize(TextUtils.TruncateAt.END);
                if (!isSingleLine) {
                    // Posted so that height and line height are known after layout; for example, a
                    // 100px height with 24px lines allows 4 lines.
                    textView.post(() -> textView.setMaxLines(textView.getHeight() / textView.getLineHeight()));
                }
                break;
        }
    }

    public void setSingleLine(boolean singleLine) {
        isSingleLine = singleLine;
    }

    private void restoreConfiguration() {
        switch (shrinkMode) {
            case "stretch":
                // Restores only if values were saved; rawMinW and rawMinH are not cleared but are
                // overwritten on the next switch to "stretch".
                if (rawW != null || rawH != null) {
                    PercentParams layoutParams = ((PercentParams) textView.getLayoutParams());
                    layoutParams.percent().percent_width = rawW;
                    layoutParams.percent().percent_height = rawH;
                    layoutParams.percent().min_width = rawMinW;
                    layoutParams.percent().min_height = rawMinH;
                    rawW = null;
                    rawH = null;
                }
                break;

            case "fit":
                TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                break;

            case "ellipsize":
                textView.setEllipsize(null);
                if (!isSingleLine) {
                    textView.setMaxLines(Integer.MAX_VALUE);
                }
                break;
        }
    }

    private float getMaxTextSize() {
        float actualW = calcActualW();
        float actualH = calcActualH();
        // The last argument is true when the text may wrap onto several lines.
        return UIUtils.calcFontSizeForStretch(textView, rawTextSize, actualW, actualH, !isSingleLine);
    }

    private float calcActualW() {
        if (textView.getParent() != null && rawW != null) {
            int absoluteW = UIUtils.getContentW((View) textView.getParent(), 0);
            return rawW.getSizeInPixel(textView.getContext(), absoluteW);
        } else {
            return textView.getMeasuredWidth();
        }
    }

    private float calcActualH() {
        if (textView.getParent() != null && rawH != null) {
            int absoluteH = UIUtils.getContentH((View) textView.getParent(), 0);
            return rawH.getSizeInPixel(textView.getContext(), absoluteH);
        } else {
            return textView.getMeasuredHeight();
        }
    }

    public void setTypeface(Typeface typeface, int style) {
    }
}
