/*
 * Holds the process-wide WeChatApi, built from the Application in init. getWeChatApi reads it
 * through get, so init has to run before any caller such as the LibSocialBridge constructor.
 */
package com.allatra.libsocial;

import android.app.Application;

import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libsocial.wechat.WeChatApi;

public class LibSocialCore {
    //region --- Variables ---
    private static LibSocialCore INSTANCE;

    private final WeChatApi weChatApi;
    //endregion

    //region --- Constructors ---
    public static void init(Application application) {
        // A new instance is created only when Assertions.assertNull on INSTANCE returns false;
        // otherwise the existing state is kept.
        if (Assertions.assertNull(INSTANCE)) {
            return;
        }
        INSTANCE = new LibSocialCore(application);
    }

    private LibSocialCore(Application application) {
        weChatApi = new WeChatApi(application);
    }
    //endregion

    //region --- Public API ---
    private static LibSocialCore get() {
        Assertions.assertNonNull(INSTANCE);
        return INSTANCE;
    }

    public static WeChatApi getWeChatApi() {
        return get().weChatApi;
    }
    //endregion
}
