/*
 * Exposes an activity's DrawingActivityHelper and its finish method to callers.
 */
package com.allatra.activityhelper;

public interface IDrawingActivity {

    DrawingActivityHelper getActivityHelper();

    void finish();

}
