package com.allatra.libui.resproviders;

import java.util.HashMap;
import java.util.Map;

/**
 * The images of a screen: image name to the path of its file (or asset). An ImageResource whose
 * fileName is a name here loads that path.
 */
public class ImageProvider {
    private final Map<String, String> resources = new HashMap<>();

    /**
     * Adds or replaces images; null adds nothing.
     */
    public void addResources(Map<String, String> images) {
        if (images != null) {
            resources.putAll(images);
        }
    }

    public Map<String, String> getResources() {
        return resources;
    }
}
