package com.allatra.libui.screen;

import android.view.View;

import java.util.HashMap;

/**
 * The views of a screen by their JSON id; the screen's root view is "root".
 */
public class ViewRegistry extends HashMap<String, View> {
}
