/*
 * Receives the platform's activity callbacks to keep a list of live activities, oldest first, and
 * to publish the resumed activity through a ValueObserver, which holds null while none is resumed.
 * Resume and pause are also forwarded to LibCommonsCore.getFlow() as "onResume" and "onPause"
 * events. When the last tracked activity is destroyed outside a configuration change, the process
 * exits, and forceStopActivities can bring that about by finishing them all.
 */
package com.allatra.commons.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.valueobserver.OneTimeValueObserver;
import com.allatra.commons.utils.valueobserver.ValueObserver;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class LifeCycleMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * Activities are added on create and removed on destroy, so this holds those created but not
     * yet destroyed, in creation order.
     */
    private final List<Activity> activities = new ArrayList<>();
    private ValueObserver<Activity> foregroundObserver = new OneTimeValueObserver<>();

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Timber.d("Created   %s", getActivityName(activity));
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Timber.d("Started   %s", getActivityName(activity));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Timber.d("Resumed   %s", getActivityName(activity));
        foregroundObserver.setValue(activity);
        LibCommonsCore.getFlow().onEvent("onResume");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Timber.d("Paused    %s", getActivityName(activity));
        // Cleared on every pause, so between one activity's pause and the next one's resume the
        // observer holds null.
        foregroundObserver.setValue(null);
        LibCommonsCore.getFlow().onEvent("onPause");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Timber.d("Stopped   %s", getActivityName(activity));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Timber.d("SaveInstanceState %s", getActivityName(activity));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // On a configuration change the old instance is destroyed before its replacement is
        // created. A single-activity stack therefore skips the exit below while changing configurations.
        activities.remove(activity);
        Timber.d("Destroyed %s", getActivityName(activity));
        Timber.d("Stack size: %s", activities.size());
        // Last tracked activity gone: terminate the process
        if (activities.size() == 0 && !activity.isChangingConfigurations()) {
            System.exit(0);
        }
    }

    /**
     * Scans from newest to oldest and returns the most recently created activity whose class is
     * clazz or a subclass of it, or null if there is none. The unchecked cast matches the
     * isAssignableFrom test.
     */
    public <T> T getLastInstanceOf(Class<T> clazz) {
        if (activities.isEmpty()) {
            return null;
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (clazz.isAssignableFrom(activities.get(i).getClass())) {
                return (T) activities.get(i);
            }
        }
        return null;
    }

    public ValueObserver<Activity> getForegroundObserver() {
        return foregroundObserver;
    }

    public int getStackSize() {
        return activities.size();
    }

    public void logTrackedActivities() {
        StringBuilder sb = new StringBuilder();
        sb.append("Tracked activity stack:");
        sb.append("\n************");

        for (Activity activity : activities) {
            sb.append("\n").append(getActivityName(activity));
        }
        sb.append("\n************");
        Timber.d(sb.toString());
    }

    /**
     * Only asks each activity to finish. Removal happens later in onActivityDestroyed, which can
     * exit the process once the list is empty.
     */
    void forceStopActivities() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    /**
     * Returns the simple class name followed by LogUtils.getReadableHex of the instance in
     * brackets, the label every log line here uses.
     */
    private String getActivityName(Activity activity) {
        return String.format("%s [%s]", activity.getClass().getSimpleName(), LogUtils.getReadableHex(activity));
    }

}
