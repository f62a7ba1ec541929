/*
 * Formats the field's text against a mask pattern as one node of the watcher chain. setMask builds
 * the pattern, sets the hint from its placeholder and seeds lastLength with the hint's length; it
 * must run before any text change, because pattern is null until then. On each change the node
 * compares the new length with lastLength to tell removals and multi-character inserts apart,
 * validates the text, writes it back into the field and moves the caret. It returns the dynamic
 * part of the validated text to the next node.
 */
package com.allatra.libui.views.text.watchers;

import android.text.TextUtils;
import android.widget.EditText;

import com.allatra.commons.utils.StrUtils;
import com.allatra.libui.views.text.mask.MaskPattern;
import com.allatra.libui.views.text.mask.MaskPojo;

public class MaskWatcher extends WatcherNode {

    private MaskPattern pattern;
    private String hint;
    private int lastLength;

    @Override
    String onTextChanged(EditText editText, String text) {
        // gets the direction of the change
        // true for removal, false for addition
        boolean isRemoval = text.length() < lastLength;
        // More than one character added at once. Example: lastLength 3 and a new length of 6 give
        // true, and the caret is then put at the end.
        boolean longText = text.length() > lastLength + 1;

        int oldPosition = editText.getSelectionStart();
        // When a removal leaves the caret on a static position, the text is rebuilt from its
        // dynamic part with the character at the caret's index in that part removed, so the
        // deletion lands on an entered character.
        String oldText = isRemoval && pattern.isStatic(oldPosition)
                ? StrUtils.removeAt(pattern.getDynamicPart(text, oldPosition), pattern.getIndexInDynamic(oldPosition))
                : text;

        oldText = pattern.validate(oldText);
        String dynamicText = pattern.getDynamicPart(oldText, -1);
        editText.setText(oldText);

        // Stores the validated length, not the raw input's, so the next comparison is against what
        // the field shows.
        lastLength = oldText.length();

        int newPosition;

        if(longText) {
            editText.setSelection(oldText.length());
        } else if (oldPosition > 0 && oldPosition < oldText.length() && pattern.isStatic(oldPosition - 1)) {
            if (isRemoval) {
                // Math.min keeps the caret index within the new text.
                newPosition = Math.min(pattern.lastNonStaticBefore(oldPosition) - 1, oldText.length());
                editText.setSelection(newPosition);
            } else {
                newPosition = Math.min(pattern.nextNonStaticAfter(oldPosition) + 1, oldText.length());
                editText.setSelection(newPosition);
            }
        } else {
            newPosition = Math.min(oldPosition, oldText.length());
            editText.setSelection(newPosition);
        }

        return dynamicText;
    }

    public void setMask(EditText editText, MaskPojo mask) {
        pattern = new MaskPattern(mask.pattern);

        if (TextUtils.isEmpty(mask.pattern)) {
            return;
        } else {
            if (mask.placeholder != null && mask.placeholder.length() == 1) {
                pattern.setPlaceholder(mask.placeholder);
            }
        }

        hint = pattern.getPlaceholder();
        lastLength = hint.length();

        editText.setHint(hint);
    }
}
