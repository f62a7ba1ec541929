package com.allatra.libui.views.text.watchers;

import android.text.Editable;

import com.allatra.libui.views.text.PercentEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import rx.functions.Action1;

/**
 * Runs every node in the order added, passing each node's output to the next, and sends the final
 * text to the callback only when it differs from the last value sent.
 */
public class GroupWatcher extends SilentTextWatcher {
    private List<WatcherNode> nodes = new ArrayList<>();
    private Action1<String> onKeyPressed = this::empty;
    /**
     * Both listeners default to a no-op, so they are never null when called.
     */
    private Action1<String> callback = this::empty;

    /**
     * Holds the output of the node chain, which the callback gets.
     */
    private String last = "";
    /**
     * Holds the field's text after the last pass, which key detection compares the new text with.
     */
    private String lastField = "";

    public GroupWatcher(PercentEditText editText) {
        super(editText);
        register();
    }

    @Override
    public void silentAfterTextChanged(Editable editable) {
        String oldText = editable.toString();
        reportKeyPress(oldText);
        String newText = oldText;
        for (WatcherNode node : nodes) {
            newText = node.onTextChanged(editText, newText);
        }
        lastField = editText.getText().toString();
        // A pass that produces the same result as before is not reported again.
        if (last.equals(newText)) {
            return;
        }
        last = newText;
        callback.call(last);
    }

    public void reportKeyPress(String newText) {
        String key = "";
        // One added character reports that character, one removed character reports "", and any
        // other change reports "undefined". Example: lastField "ab", new "abc" gives "c". Equal
        // non-empty lengths give "undefined"; two empty texts give "".
        if (newText.length() > lastField.length()) {
            // The added character is taken where the texts first differ, so it may be anywhere in
            // the text.
            int i = 0;
            while (i < lastField.length() && newText.charAt(i) == lastField.charAt(i)) {
                i++;
            }
            key = newText.length() == lastField.length() + 1
                    && newText.substring(i + 1).equals(lastField.substring(i))
                    ? newText.substring(i, i + 1) : "undefined";
        } else if (newText.length() < lastField.length()) {
            key = lastField.replaceFirst(Pattern.quote(newText), "");
            key = key.length() == 1 ? "" : "undefined";
        } else if (newText.length() != 0) {
            key = "undefined";
        }
        onKeyPressed.call(key);
    }

    /**
     * Works like a Linked list - formed from the first to latest added
     */
    public void addNode(WatcherNode node) {
        nodes.add(node);
    }

    public void removeNode(WatcherNode node) {
        nodes.remove(node);
    }

    public boolean hasNodes() {
        return nodes.size() > 0;
    }

    public void setCallback(Action1<String> callback) {
        if (callback != null) {
            this.callback = callback;
        } else {
            this.callback = this::empty;
        }
    }

    public void setOnKeyPressed(Action1<String> onKeyPressed) {
        if (onKeyPressed != null) {
            this.onKeyPressed = onKeyPressed;
        } else {
            this.onKeyPressed = this::empty;
        }
    }

    public void empty(String ok) {

    }
}
