/*
 * Requests a permission under a request code and later receives the platform's result for that
 * code.
 */
package com.allatra.commons.utils.permissions;

import rx.functions.Action1;

public interface PermissionChecker {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void requestPermissions(int requestCode, String permissionType, Action1<Boolean> isGrantedObservable);
}
