/*
 * Editing operations shared by PercentEditText and EditContainerView on top of IText, so
 * EditTextData can configure either one.
 */
package com.allatra.libui.views.text;

import android.text.method.TransformationMethod;

public interface IEditText extends IText {

    void setHintResource(TextResource resource);

    void setHintTextColor(int value);

    void setMaxRowsAndCols(Integer rows, Integer cols);

    void setInputTypeStr(String typeStr);

    void setTransformationMethod(TransformationMethod method);

    void setSelection(int start);

    int getSelectionEnd();

    /**
     * Gives access to the real edit text, for members that are not part of this interface.
     */
    PercentEditText getPercentEditText();
}
