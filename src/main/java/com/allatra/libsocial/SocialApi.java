package com.allatra.libsocial;

import android.app.Activity;

import com.allatra.libsocial.pojo.LoginPojo;
import com.allatra.libsocial.pojo.SharePojo;

import rx.functions.Action1;

/**
 * One implementation per network, picked by the bridge using a SocialNetwork name. Login and share
 * report their outcome later through the callback as a JSON string, not as a return value.
 */
public interface SocialApi {
    /**
     * Returns true if current service can do login.
     */
    boolean canLogin();

    /**
     * Returns true if current service can share articles.
     */
    boolean canShare();

    /**
     * Returns true if current service is logged in.
     */
    boolean isLoggedIn();

    /**
     * Performs login via current service api.
     */
    void login(Activity activity, LoginPojo pojo, Action1<String> loginCallback);

    /**
     * Performs logout via current service api.
     */
    void logout();

    /**
     * Performs sharing via current service api.
     */
    void share(Activity activity, SharePojo pojo, Action1<String> shareCallback);
}
