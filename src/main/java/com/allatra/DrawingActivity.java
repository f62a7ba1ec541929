package com.allatra;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.allatra.activityhelper.DrawingActivityHelper;
import com.allatra.activityhelper.IDrawingActivity;
import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.permissions.PermissionActivityHelper;
import com.allatra.libqoocotalk.R;
import com.allatra.libui.screenmanager.ScreenManagerActivity;
import com.allatra.libui.views.drawer.Drawer;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity of a web page: forwards its life cycle to a DrawingActivityHelper, hosts libui's
 * screens over the page, asks for permissions while resumed and hands activity results on as the
 * flow event "onActivityResult".
 */
public class DrawingActivity extends ScreenManagerActivity implements IDrawingActivity {
    private final DrawingActivityHelper activityHelper = new DrawingActivityHelper(this);
    private final PermissionActivityHelper permissionHelper = new PermissionActivityHelper(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Back goes to a shown libui screen first, else to the page's back listener; a child
        // browser closes after reporting the cancel.
        activityHelper.setCanHandleBack(() -> getScreen(null) != null);
        activityHelper.setBackFunc(() -> {
            if (getScreen(null) != null) {
                super.onBackPressed();
            } else {
                finish();
            }
        });
        activityHelper.onCreate(savedInstanceState, super::onCreate);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LibCommonsCore.getPermissionsCore().registerPermissionChecker(permissionHelper);
        activityHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LibCommonsCore.getPermissionsCore().unregisterPermissionChecker();
        activityHelper.onPause();
    }

    @Override
    public void onDestroy() {
        activityHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        activityHelper.onActivityResult(requestCode, resultCode, data);
        Map<String, Object> result = new HashMap<>();
        result.put("requestCode", requestCode);
        result.put("resultCode", resultCode);
        result.put("intentData", data);
        LibCommonsCore.getFlow().onEvent("onActivityResult", result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        activityHelper.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        activityHelper.onBackPressed();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        activityHelper.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public DrawingActivityHelper getActivityHelper() {
        return activityHelper;
    }

    @Override
    public int getFragmentRootId() {
        return activityHelper.getFragmentRootId();
    }

    @Override
    public ViewGroup getRoot() {
        return activityHelper.getRoot();
    }

    @Override
    public Drawer getDrawer() {
        return findViewById(R.id.drawer);
    }
}
