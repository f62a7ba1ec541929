/*
 * Stand-in for the cocos2d-x engine's local storage (org.cocos2dx.lib), which is not rebuilt: the
 * items the app hands the Cocos side, kept in memory.
 */
package org.cocos2dx.lib;

import java.util.HashMap;
import java.util.Map;

public class Cocos2dxLocalStorage {
    private static final Map<String, String> items = new HashMap<>();

    public static void setItem(String key, String value) {
        items.put(key, value);
    }
}
