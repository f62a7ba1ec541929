/*
 * Bridges permission requests to an Activity. Each request stores its callback under its request
 * code. The Activity must forward its permission result to onRequestPermissionsResult, which
 * removes that callback and calls it once with the combined outcome.
 */
package com.allatra.commons.utils.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import com.allatra.commons.utils.LogUtils;

import rx.functions.Action1;

import timber.log.Timber;

public class PermissionActivityHelper implements PermissionChecker {
    private final Activity activity;
    private SparseArray<Action1<Boolean>> permissionListeners = new SparseArray<>();

    public PermissionActivityHelper(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Timber.d("onRequestPermissionsResult %s %s", requestCode, LogUtils.arrayToReadable(permissions));
        // Results for codes with no stored callback, such as codes already answered, are ignored
        // after logging.
        if (permissionListeners.get(requestCode) == null) {
            return;
        }

        Action1<Boolean> action = permissionListeners.get(requestCode);
        // The callback is removed before the call, so a repeated result for this code cannot
        // invoke it twice.
        permissionListeners.remove(requestCode);

        boolean granted = grantResults.length > 0;
        // Granted only if every entry is granted; an empty grantResults counts as not granted.
        for (int permissionValue : grantResults) {
            granted &= permissionValue == PackageManager.PERMISSION_GRANTED;
        }
        action.call(granted);
    }

    @Override
    public void requestPermissions(int requestCode, String permissionType, Action1<Boolean> isGrantedObservable) {
        // Before Android 6.0 permissions are granted at install time, so the callback gets true
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            isGrantedObservable.call(true);
            return;
        }

        requestPermissionM(requestCode, permissionType, isGrantedObservable);
    }

    private void requestPermissionM(int requestCode, String permissionType, Action1<Boolean> isGrantedObservable) {
        permissionListeners.put(requestCode, isGrantedObservable);
        activity.requestPermissions(new String[]{permissionType}, requestCode);
    }
}
