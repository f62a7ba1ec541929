/*
 * An activity base that forwards the screen-manager calls to a FragmentScreenManagerHelper built
 * around itself, and ties the helper's registration and restart listener to resume and pause. The
 * helper reads the fragment manager, container id, root and drawer back through the
 * FragmentScreenManager type, so those come from this class's supertypes or subclasses.
 */
package com.allatra.libui.screenmanager;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.allatra.libui.commands.DirectCommand;
import com.allatra.libui.screen.ResourceNode;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.screen.ScreenPojo;

import java.util.List;

import rx.functions.Action0;

public abstract class ScreenManagerActivity extends AppCompatActivity implements FragmentScreenManager {

    /**
     * Built with this during field initialization, before onCreate; the constructor only stores
     * the reference.
     */
    private FragmentScreenManagerHelper helper = new FragmentScreenManagerHelper(this);

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super, so registration happens once the activity is resumed and is undone in
        // onPause.
        helper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        helper.onPause();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity never finishes on back here; with no
        // screens or back disabled, nothing happens.
        back();
    }

    @Override
    public void modify(String key) {
        helper.modify(key);
    }

    @Override
    public void modify(String key, @Nullable String callback) {
        helper.modify(key, callback);
    }

    @Override
    public void modifyWithData(List<DirectCommand> dataList) {
        helper.modifyWithData(dataList);
    }

    @Override
    public void modifyWithData(List<DirectCommand> dataList, @Nullable String callback) {
        helper.modifyWithData(dataList, callback);
    }

    @Override
    public void show(ScreenPojo pojo) {
        helper.show(pojo);
    }

    @Override
    public void close(String key, String transition, Action0 onComplete) {
        helper.close(key, transition, onComplete);
    }

    @Override
    public void back() {
        helper.back();
    }

    @Override
    public Screen getScreen(@Nullable String key) {
        return helper.getScreen(key);
    }

    @Override
    public ResourceNode getResourceNode() {
        return helper.getResourceNode();
    }

    @Override
    public void notifyResourcesUpdated() {
        helper.notifyResourcesUpdated();
    }

    @Override
    public void setBackEnabled(boolean handle) {
        helper.setBackEnabled(handle);
    }

    @Override
    public Activity getActivityContext() {
        // The activity itself is the context the helper measures and reads from.
        return this;
    }

}
