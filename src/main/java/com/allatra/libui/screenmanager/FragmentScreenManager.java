package com.allatra.libui.screenmanager;

import android.app.FragmentManager;

/**
 * The host of the screens: a ScreenManager whose screens are platform fragments added to the
 * container with id getFragmentRootId().
 */
public interface FragmentScreenManager extends ScreenManager {
    FragmentManager getFragmentManager();

    int getFragmentRootId();
}
