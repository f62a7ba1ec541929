package com.allatra.libui.views.text;

import android.graphics.Typeface;
import android.view.Gravity;

import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.libui.views.view.Shade;
import com.google.gson.annotations.SerializedName;

/**
 * How a text looks and what an edit field takes. The JSON keys are not in the sources; they are the
 * field names. A null field leaves the view's setting as it is.
 */
public class TextParams {
    @SerializedName("color")
    public Shade color;
    /**
     * "%" is of the view's height.
     */
    @SerializedName("size")
    public DimensionUnit size;
    /**
     * Tokens "left", "right", "top", "bottom" and "center", combined, e.g. "center-left".
     */
    @SerializedName("alignment")
    public String alignment;
    /**
     * A font file (asset or path) or a family name.
     */
    @SerializedName("fontFamily")
    public String fontFamily;
    @FontStyle
    @SerializedName("fontStyle")
    public String fontStyle;
    /**
     * "none", "stretch", "fit" or "ellipsize".
     */
    @SerializedName("shrinkMode")
    public String shrinkMode;
    @SerializedName("singleLine")
    public Boolean singleLine;
    @SerializedName("linkify")
    public Boolean linkify;
    @SerializedName("rows")
    public Integer rows;
    @SerializedName("cols")
    public Integer cols;
    /**
     * "text", "password", "number", "tel", "no_autocorrection".
     */
    @SerializedName("inputType")
    public String inputType;

    public void injectTextParams(IText text) {
        if (color != null) text.setTextColor(color.getDec());
        // Single line first: the size and shrink mode depend on it.
        if (singleLine != null) text.setSingleLine(singleLine);
        if (shrinkMode != null) text.setShrinkMode(shrinkMode);
        if (size != null) text.setTextSize(size);
        if (alignment != null) text.setTextGravity(parseAlignment(alignment));
        if (fontFamily != null || fontStyle != null) injectTypeface(text);
        if (linkify != null && linkify) text.linkify();
    }

    private void injectTypeface(IText text) {
        String family = fontFamily;
        int style = Typeface.NORMAL;
        if (fontStyle != null) {
            boolean italic = fontStyle.contains("italic");
            boolean bold = fontStyle.contains("bold");
            style = bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
            if (family == null) family = familyOf(fontStyle);
        }
        text.setTypeface(UIUtils.createTypeface(text.getContext(), family), style);
    }

    /**
     * The Roboto family of a FontStyle; its bold and italic parts are the style.
     */
    private static String familyOf(String fontStyle) {
        if (fontStyle.startsWith("condensed")) return "sans-serif-condensed";
        if (fontStyle.startsWith("thin")) return "sans-serif-thin";
        if (fontStyle.startsWith("light")) return "sans-serif-light";
        if (fontStyle.startsWith("medium")) return "sans-serif-medium";
        if (fontStyle.startsWith("black")) return "sans-serif-black";
        return "sans-serif";
    }

    private static int parseAlignment(String alignment) {
        int gravity = 0;
        if (alignment.contains("center")) gravity = Gravity.CENTER;
        if (alignment.contains("left")) gravity = (gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.LEFT;
        if (alignment.contains("right")) gravity = (gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.RIGHT;
        if (alignment.contains("top")) gravity = (gravity & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.TOP;
        if (alignment.contains("bottom")) gravity = (gravity & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.BOTTOM;
        return gravity;
    }
}
