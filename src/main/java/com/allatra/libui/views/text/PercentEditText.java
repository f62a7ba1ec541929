/*
 * Extends the Material edit text with a text size that may be a percentage of the content height,
 * recomputed on every resize. Length and mask filters are SizeWatcher and MaskWatcher nodes in a
 * GroupWatcher, and a filter is in the group only while it is active. Whether the group has nodes
 * decides the default input type. Editor actions and keyboard-closed events are fanned out to
 * lists of callbacks, and XML attributes are applied after init.
 */
package com.allatra.libui.views.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.allatra.commons.utils.LogUtils;
import com.allatra.libui.R;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.text.mask.MaskPojo;
import com.allatra.libui.views.text.watchers.GroupWatcher;
import com.allatra.libui.views.text.watchers.MaskWatcher;
import com.allatra.libui.views.text.watchers.SizeWatcher;
import com.allatra.libui.views.view.DimensionUnit;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;
import rx.functions.Action1;

import timber.log.Timber;

public class PercentEditText extends TextInputEditText implements IEditText {

    /**
     * Each watcher is added to groupWatcher only while it has an active limit or pattern.
     */
    private SizeWatcher sizeWatcher = new SizeWatcher();
    private MaskWatcher maskWatcher = new MaskWatcher();

    private GroupWatcher groupWatcher = new GroupWatcher(this);

    /**
     * Defaults to 100 percent, resolved against the content height on each size change.
     */
    private DimensionUnit rawTextSize = new DimensionUnit(100f, "%");
    private TextResource textResource;
    private TextResource hintResource = new TextResource();

    /**
     * The type string passed back into setInputTypeStr whenever a filter is added or removed.
     */
    private String inputType = "text";
    private String prevID;
    private String nextID;

    /**
     * ORed into the default text type only while watchers are active; 0 when the field is
     * single-line.
     */
    private int linesFlag = InputType.TYPE_TEXT_FLAG_MULTI_LINE;

    private List<OnEditorActionListener> actionListeners = new ArrayList<>();

    private List<Action0> onKeyboardClosed = new ArrayList<>();

    public PercentEditText(Context context) {
        super(context);
        init();
    }

    public PercentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // Runs after init, so XML font, size and row/column limits override init's defaults.
        applyAttrs(attrs);
    }

    public PercentEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        applyAttrs(attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reapplies the size because a percentage size depends on the new height.
        setTextSize(rawTextSize);
    }

    @Override
    public void setTextSize(DimensionUnit size) {
        this.rawTextSize = size;
        // A "%" size is converted to pixels against the content height. Any other unit is passed
        // to the framework with its own unit type and number.
        if (this.rawTextSize.type.equalsIgnoreCase("%")) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, this.rawTextSize
                    .getSizeInPixel(getContext(), UIUtils.getContentH(this, 0)));
        } else {
            setTextSize(this.rawTextSize.getComplexUnitType(), this.rawTextSize.size);
        }
    }

    @Override
    public void setTextGravity(int gravity) {
        setGravity(gravity);
    }

    @Override
    public TextResource getTextResource() {
        // Created and initialised on first use; later calls return the same instance.
        if (textResource == null) {
            textResource = new TextResource();
            textResource.init();
        }

        return textResource;
    }

    @Override
    public void setShrinkMode(String value) {

    }

    @Override
    public void setMaxRowsAndCols(Integer rows, Integer cols) {
        sizeWatcher.setMaxRowsAndCols(rows, cols);
        // Both limits at Integer.MAX_VALUE means no limit, so the watcher leaves the group. For
        // example, XML without maxRows and maxCols gives MAX_VALUE for both, and the watcher is
        // removed.
        if (sizeWatcher.rows == Integer.MAX_VALUE &&
                sizeWatcher.cols == Integer.MAX_VALUE) {
            groupWatcher.removeNode(sizeWatcher);
        } else {
            groupWatcher.addNode(sizeWatcher);
        }
        // Reapplies the input type because the default branch depends on whether the group has
        // nodes.
        setInputTypeStr(inputType);
    }

    @Override
    public void setSingleLine(boolean value) {
        super.setSingleLine(value);
        linesFlag = value ? 0 : InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    }

    @Override
    public void setInputTypeStr(String typeStr) {
        this.inputType = typeStr;
        // Checks run in order, and each matches a substring. For example, "number-password"
        // matches the first branch and gives a numeric field with hidden characters and no
        // fullscreen editor. "password" alone gives a text password type.
        if (typeStr.contains("password") && typeStr.contains("number")) {
            setInputType(InputType.TYPE_CLASS_NUMBER);
            setTransformationMethod(PasswordTransformationMethod.getInstance());
            setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        } else if (typeStr.contains("password")) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (typeStr.contains("number")) {
            setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (typeStr.contains("tel")) {
            setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (typeStr.contains("no_autocorrection")) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            // With active watchers, suggestions are turned off and the multi-line flag follows
            // linesFlag.
            if (groupWatcher.hasNodes()) {
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        linesFlag);
            } else {
                setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }
    }

    @Override
    public void setHintResource(TextResource resource) {
        // Merges into the persistent hint resource, so a partial update keeps earlier fields
        // before the hint text is compiled and set.
        hintResource.merge(resource);
        hintResource.compile(this, this::setHint);
    }

    @Override
    public PercentEditText getPercentEditText() {
        return this;
    }

    public void addOnKeyboardClosed(Action0 action) {
        onKeyboardClosed.add(action);
    }

    public void clearOnKeyboardClosed() {
        onKeyboardClosed.clear();
    }

    public void callOnKeyboardClosed() {
        // Calls run in the order they were added.
        for (Action0 action : onKeyboardClosed) {
            action.call();
        }
    }

    public void addOnEditorActionListener(OnEditorActionListener listener) {
        actionListeners.add(listener);
    }

    public void clearActionListeners() {
        actionListeners.clear();
    }

    public void setMask(MaskPojo maskPojo) {
        maskWatcher.setMask(this, maskPojo);

        // TextUtils.isEmpty also treats a null pattern as empty, which removes the mask watcher.
        // maskPojo itself must not be null.
        if (TextUtils.isEmpty(maskPojo.pattern)) {
            groupWatcher.removeNode(maskWatcher);
        } else {
            groupWatcher.addNode(maskWatcher);
        }
        setInputTypeStr(inputType);
    }

    public void setNextID(String nextID) {
        this.nextID = nextID;
    }

    public void setPrevID(String prevID) {
        this.prevID = prevID;
    }

    public void addInputChangedListener(Action1<String> callback) {
        groupWatcher.setCallback(callback);
    }

    public void setOnKeyPressed(Action1<String> callback) {
        groupWatcher.setOnKeyPressed(callback);
    }

    /**
     * Every listener is notified and their results are ignored. Returning false lets the
     * framework's default handling of the action still run.
     */
    private boolean onAction(TextView v, int actionId, KeyEvent event) {

        for (OnEditorActionListener actionListener : actionListeners) {
            actionListener.onEditorAction(v, actionId, event);
        }

        return false;
    }

    private void applyAttrs(AttributeSet attrs) {
        Timber.d("applyAttrs(%s)", LogUtils.attrsToReadable(attrs));

        // The TypedArray is recycled at the end of this method, after all values are read.
        final TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.QTText);

        final String fontFamily = array.getString(R.styleable.QTText_fontFamily);

        setTypeface(UIUtils.createTypeface(getContext(), fontFamily), Typeface.NORMAL);

        final float fontSize = array.getFloat(R.styleable.QTText_fontSize, -1);

        // The default of -1 means the attribute is absent; only a positive value is applied, and
        // it is read as pixels.
        if (fontSize > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }

        // Missing attributes default to Integer.MAX_VALUE, which setMaxRowsAndCols treats as no
        // limit.
        final int maxRows = array.getInt(R.styleable.QTText_maxRows, Integer.MAX_VALUE);
        final int maxCols = array.getInt(R.styleable.QTText_maxCols, Integer.MAX_VALUE);

        setMaxRowsAndCols(maxRows, maxCols);

        array.recycle();
    }

    @Override
    public void linkify() {

    }

    @Override
    public void notifyLinkClicked(String value) {

    }


    private void init() {
        setIncludeFontPadding(false);

        // Also sets linesFlag to the multi-line flag through the override above.
        setSingleLine(false);

        // setFocusedByDefault exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setFocusedByDefault(false);
        }

        // Routes framework editor actions to the listener list through onAction.
        setOnEditorActionListener((v, actionId, event) -> onAction(v, actionId, event));
    }
}
