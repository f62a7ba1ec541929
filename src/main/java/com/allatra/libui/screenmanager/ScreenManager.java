/*
 * Operations of a command-driven screen stack: queuing command lists with an optional script
 * callback, showing and closing screens, back handling, and access to the activity, drawer, root
 * view and global resource node. FragmentScreenManagerHelper implements it, and
 * ScreenManagerActivity forwards the same calls.
 */
package com.allatra.libui.screenmanager;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.allatra.libui.commands.DirectCommand;
import com.allatra.libui.screen.ResourceNode;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.screen.ScreenPojo;
import com.allatra.libui.views.drawer.Drawer;

import java.util.List;

import rx.functions.Action0;

public interface ScreenManager {

    void modify(String key);

    void modify(String key, @Nullable String callback);

    void modifyWithData(List<DirectCommand> dataList);

    void modifyWithData(List<DirectCommand> dataList, @Nullable String callback);

    void show(ScreenPojo pojo);

    void close(String key, String transition, Action0 onComplete);

    void back();

    Screen getScreen(@Nullable String key);

    Activity getActivityContext();

    Drawer getDrawer();

    ViewGroup getRoot();

    ResourceNode getResourceNode();

    void notifyResourcesUpdated();

    void setBackEnabled(boolean handle);

}
