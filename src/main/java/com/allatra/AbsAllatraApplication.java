package com.allatra;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.analytics.FlurryTracker;
import com.allatra.libsocial.LibSocialCore;
import com.allatra.libui.LibUICore;

/**
 * Brings up the libraries that every part asserts is initialised, before the first activity.
 */
public abstract class AbsAllatraApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        LibCommonsCore.init(this, debug);
        LibUICore.init(this);
        LibSocialCore.init(this);
        if (!TextUtils.isEmpty(getString(com.allatra.commons.R.string.flurry_api_key))) {
            LibCommonsCore.getAnalyticsCore().registerTracker(new FlurryTracker(this, debug));
        }
    }
}
