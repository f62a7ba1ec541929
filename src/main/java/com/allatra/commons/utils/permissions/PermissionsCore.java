/*
 * Asks for a list of abstract permission types one at a time and collects a map from type to
 * granted. Each type is mapped to an Android manifest permission and handed to the registered
 * PermissionChecker with a fresh request code. The next type is asked only after the previous one
 * is granted, and the first denial ends the chain. Types with no native permission count as
 * granted without a request.
 */
package com.allatra.commons.utils.permissions;

import android.Manifest;

import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.commons.utils.valueobserver.OneTimeValueObserver;
import com.allatra.commons.utils.valueobserver.ValueObserver;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action0;
import rx.functions.Action1;

public class PermissionsCore {
    /**
     * Request codes start at 1000 and increase by one per native request.
     */
    private int counter = 1000;
    private ValueObserver<PermissionChecker> permissionCheckerObserver = new OneTimeValueObserver<>();

    public void registerPermissionChecker(PermissionChecker checker) {
        // Only one checker may be registered at a time, and unregistering requires one to be
        // present.
        Assertions.assertNull(permissionCheckerObserver.getValue());
        permissionCheckerObserver.setValue(checker);
    }

    public void unregisterPermissionChecker() {
        Assertions.assertNonNull(permissionCheckerObserver.getValue());
        permissionCheckerObserver.setValue(null);
    }

    public void askPermissions(List<String> permissionTypes, Action1<Map<String, Boolean>> areGrantedCallback) {
        Map<String, Boolean> areGranted = new HashMap<>();
        // The callback receives the same map that the chain fills in.
        askRecursively(permissionTypes, areGranted, () -> areGrantedCallback.call(areGranted));
    }

    private void askRecursively(List<String> permissionTypes, Map<String, Boolean> areGranted, Action0 onFinish) {
        if (permissionTypes.isEmpty()) {
            onFinish.call();
            return;
        }

        String permissionType = permissionTypes.get(0);
        // Consumes the caller's list in place, so the list must be mutable and is emptied, fully
        // or partly, by the chain.
        permissionTypes.remove(0);
        askPermission(permissionType, isGranted -> {
            areGranted.put(permissionType, isGranted);
            if (isGranted) {
                askRecursively(permissionTypes, areGranted, onFinish);
            } else {
                // Stops at the first denial. For Camera, Photos, Location with Location denied,
                // the map is Camera true, Photos true, Location false; if Camera is denied, all
                // three are false.
                for (String otherPermissionType : permissionTypes) {
                    areGranted.put(otherPermissionType, false);
                }
                onFinish.call();
            }
        });
    }

    private void askPermission(@PermissionType String permissionType, Action1<Boolean> isGrantedObservable) {
        String nativeType = getNativeType(permissionType);
        // Bluetooth, Photos and Notifications have no native permission and resolve to true at
        // once.
        if (nativeType == null) {
            isGrantedObservable.call(true);
            return;
        }

        int requestCode = counter++;
        // The checker is given the request code, the native permission name and the same callback
        // that continues the chain.
        permissionCheckerObserver.addListener(checker -> checker.requestPermissions(requestCode, nativeType, isGrantedObservable));
    }

    private String getNativeType(@PermissionType String permissionType) {
        switch (permissionType) {
            case PermissionType.PermissionTypeLocation: return Manifest.permission.ACCESS_COARSE_LOCATION;
            case PermissionType.PermissionTypeCamera: return Manifest.permission.CAMERA;
            case PermissionType.PermissionTypeContacts: return Manifest.permission.WRITE_CONTACTS;
            case PermissionType.PermissionTypeCalendar: return Manifest.permission.WRITE_CALENDAR;
            case PermissionType.PermissionTypeStorage: return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            case PermissionType.PermissionTypeMicrophone: return Manifest.permission.RECORD_AUDIO;
            case PermissionType.PermissionTypeReadPhoneState: return Manifest.permission.READ_PHONE_STATE;
            case PermissionType.PermissionTypeCallPhone: return Manifest.permission.CALL_PHONE;

            case PermissionType.PermissionTypeBluetooth:
            case PermissionType.PermissionTypePhotos:
            case PermissionType.PermissionTypeNotifications:
                break;

            default:
                // An unlisted type triggers Assertions.fail; if that returns, the method falls
                // through to null, which askPermission treats as granted.
                Assertions.fail("Permission %s not implemented!", permissionType);
        }

        return null;
    }

    @SuppressWarnings("unused")
    @Retention(RetentionPolicy.SOURCE)
    public @interface PermissionType {
        String PermissionTypeBluetooth = "Bluetooth";
        String PermissionTypeCalendar = "Calendar";
        String PermissionTypeCallPhone = "CallPhone";
        String PermissionTypeCamera = "Camera";
        String PermissionTypeContacts = "Contacts";
        String PermissionTypeMicrophone = "Microphone";
        String PermissionTypeLocation = "Location";
        String PermissionTypeNotifications = "Notifications";
        String PermissionTypePhotos = "Photos";
        String PermissionTypeReadPhoneState = "ReadPhoneState";
        String PermissionTypeStorage = "Storage";
    }
}
