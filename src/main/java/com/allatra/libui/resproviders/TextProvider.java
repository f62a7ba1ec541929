package com.allatra.libui.resproviders;

import java.util.HashMap;
import java.util.Map;

/**
 * The texts of a screen by key, for its locale. TextResource looks its key up here.
 */
public class TextProvider {
    public String locale;
    private final Map<String, String> resources = new HashMap<>();

    /**
     * Adds or replaces texts; null adds nothing.
     */
    public void addResources(Map<String, String> texts) {
        if (texts != null) {
            resources.putAll(texts);
        }
    }

    public Map<String, String> getResources() {
        return resources;
    }
}
