package com.allatra.libui.views.text.watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.allatra.libui.views.text.PercentEditText;

/**
 * A text watcher that may change the text it watches: the changes it makes itself are not
 * reported to it again.
 */
public abstract class SilentTextWatcher implements TextWatcher {
    protected EditText editText;
    private boolean isChanging;

    public SilentTextWatcher(PercentEditText editText) {
        this.editText = editText;
    }

    public void register() {
        editText.addTextChangedListener(this);
    }

    public abstract void silentAfterTextChanged(Editable editable);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (isChanging) return;
        isChanging = true;
        try {
            silentAfterTextChanged(editable);
        } finally {
            isChanging = false;
        }
    }
}
