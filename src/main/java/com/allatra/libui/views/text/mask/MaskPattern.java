package com.allatra.libui.views.text.mask;

/**
 * A mask pattern: '#' marks a place for a typed digit ("dynamic"), every other character is static.
 */
public class MaskPattern {
    private static final char DYNAMIC = '#';

    private final String pattern;
    private String placeholder = "_";

    public MaskPattern(String pattern) {
        this.pattern = pattern == null ? "" : pattern;
    }

    public boolean isStatic(int index) {
        return index >= 0 && index < pattern.length() && pattern.charAt(index) != DYNAMIC;
    }

    /**
     * The typed digits of text. With index >= 0 the character at that place has just been deleted,
     * so the characters from index on sit one place before their place in the pattern.
     */
    public String getDynamicPart(String text, int index) {
        StringBuilder dynamic = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            int place = index >= 0 && i >= index ? i + 1 : i;
            char c = text.charAt(i);
            if (isStatic(place) && pattern.charAt(place) == c) continue;
            if (Character.isDigit(c)) dynamic.append(c);
        }
        return dynamic.toString();
    }

    /**
     * How many dynamic places lie before index.
     */
    public int getIndexInDynamic(int index) {
        int count = 0;
        for (int i = 0; i < Math.min(index, pattern.length()); i++) {
            if (!isStatic(i)) count++;
        }
        return count;
    }

    /**
     * The text laid into the pattern: the typed digits in the dynamic places, static characters
     * up to the last digit; digits beyond the pattern are dropped.
     */
    public String validate(String text) {
        String dynamic = getDynamicPart(text, -1);
        StringBuilder result = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length() && next < dynamic.length(); i++) {
            result.append(isStatic(i) ? pattern.charAt(i) : dynamic.charAt(next++));
        }
        return result.toString();
    }

    /**
     * The place just after the last dynamic place before index (0 if none).
     */
    public int lastNonStaticBefore(int index) {
        for (int i = Math.min(index, pattern.length()) - 1; i >= 0; i--) {
            if (!isStatic(i)) return i + 1;
        }
        return 0;
    }

    /**
     * The first dynamic place at or after index (the pattern's length if none).
     */
    public int nextNonStaticAfter(int index) {
        for (int i = Math.max(index, 0); i < pattern.length(); i++) {
            if (!isStatic(i)) return i;
        }
        return pattern.length();
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * The pattern with the placeholder in each dynamic place, shown as the hint.
     */
    public String getPlaceholder() {
        StringBuilder hint = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            hint.append(isStatic(i) ? String.valueOf(pattern.charAt(i)) : placeholder);
        }
        return hint.toString();
    }
}
