/*
 * Base for chain steps: each transforms text and returns it onward.
 */
package com.allatra.libui.views.text.watchers;

import android.widget.EditText;

public abstract class WatcherNode {

    abstract String onTextChanged(EditText editText, String text);
}
