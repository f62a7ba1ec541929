/*
 * Limits text to cols characters per line and rows lines, writes the trimmed text back with the
 * caret at the end when its length changes, and passes the text on with every newline removed.
 * Example with cols 3 and rows 2: "abcd" has length 4, 4 % (3 + 1) == 0, so it becomes "abc\nd"
 * and "abcd" is returned.
 */
package com.allatra.libui.views.text.watchers;

import android.widget.EditText;

/**
 * Trims text by size.
 * We don't want overflowed text.
 */
public class SizeWatcher extends WatcherNode {
    public int rows = Integer.MAX_VALUE;
    public int cols = Integer.MAX_VALUE;

    @Override
    String onTextChanged(EditText editText, String oldText) {
        String newText = oldText;

        if (cols < Integer.MAX_VALUE) {
            if (newText.length() > 0 && newText.length() % (cols + 1) == 0) {
                if (newText.charAt(newText.length() - 1) != '\n') {
                    newText = newText.substring(0, newText.length() - 1) +
                            "\n" + newText.substring(newText.length() - 1);
                }
            }
            // "." does not match a newline, so each line keeps only its first cols characters.
            String regexCols = "([^\n]{" + cols + "}).*";
            newText = newText.replaceAll(regexCols, "$1");
        }

        if (rows < Integer.MAX_VALUE) {
            // Keeps the first rows lines and drops the rest.
            String regexRows = "(([^\n]*\n){" + (rows - 1) + "}.*)[\\s\\S]*";
            newText = newText.replaceFirst(regexRows, "$1");
        }

        String result = newText.replaceAll("\n", "");

        // If the length changed, replace text with the trimmed one and move the cursor to the end
        if (newText.length() != oldText.length()) {
            editText.setText(newText);
            editText.setSelection(newText.length());
        }

        return result;
    }

    /**
     * A null argument keeps the current limit, which starts at Integer.MAX_VALUE and means no
     * limit.
     */
    public void setMaxRowsAndCols(Integer rows, Integer cols) {
        if (rows != null) {
            this.rows = rows;
        }
        if (cols != null) {
            this.cols = cols;
        }
    }
}
