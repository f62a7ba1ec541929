/*
 * Adapts the Facebook SDK to the SocialApi contract and reports outcomes as JSON strings built
 * from FBLoginResponsePojo. Login and share both subscribe activityResultListener to the commons
 * flow's "onActivityResult" event so the SDK's CallbackManager receives the activity result, and
 * unsubscribe it once the outcome arrives. A successful login is followed by a Graph "me" request
 * for the user's name before loginCallback is called. One CallbackManager serves the login
 * registration made in the constructor and every share dialog.
 */
package com.allatra.libsocial.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.internal.ShareFeedContent;
import com.facebook.share.widget.ShareDialog;
import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.StorageUtils;
import com.allatra.libsocial.SocialApi;
import com.allatra.libsocial.pojo.LoginPojo;
import com.allatra.libsocial.pojo.SharePojo;

import java.util.List;
import java.util.Map;

import rx.functions.Action1;

public class FacebookApi implements SocialApi {
    //region --- Variables ---
    private Action1<String> loginCallback;

    /**
     * Registered once in the constructor; each branch sets a ResponseCode, and success also
     * attaches the token, before handing off to onLoginCompleted.
     */
    private FacebookCallback<LoginResult> fbLoginCallback =
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    FBLoginResponsePojo responsePojo = new FBLoginResponsePojo();

                    responsePojo.code = ResponseCode.ResponseCodeSuccess;
                    responsePojo.token = new FBTokenPojo(loginResult.getAccessToken());

                    onLoginCompleted(responsePojo);
                }

                @Override
                public void onCancel() {
                    FBLoginResponsePojo responsePojo = new FBLoginResponsePojo();

                    responsePojo.code = ResponseCode.ResponseCodeCancel;

                    onLoginCompleted(responsePojo);
                }

                @Override
                public void onError(FacebookException error) {
                    FBLoginResponsePojo responsePojo = new FBLoginResponsePojo();

                    responsePojo.code = ResponseCode.ResponseCodeError;
                    responsePojo.errorMessage = error.getLocalizedMessage();

                    onLoginCompleted(responsePojo);
                }
            };

    private final CallbackManager callbackManager;

    /**
     * Kept in a field so the same object goes to addListener and to removeListener; a new
     * this::onActivityResult would be a different object.
     */
    private final Action1<Map<String, Object>> activityResultListener;
    //endregion

    //region --- Constructors ---
    public FacebookApi() {
        callbackManager = CallbackManager.Factory.create();
        activityResultListener = this::onActivityResult;

        // Binds the login callback to callbackManager, so login results arrive only once
        // onActivityResult forwards the activity result to it.
        LoginManager.getInstance().registerCallback(callbackManager, fbLoginCallback);
    }
    //endregion

    //region --- Public API ---
    public void login(Activity activity, List<String> permissions, Action1<String> loginCallback) {
        // Only the most recent caller is kept, so a second login before the first finishes sends
        // the result to the second caller.
        this.loginCallback = loginCallback;
        // Subscribing before starting the login ensures the activity result is forwarded to
        // callbackManager when the login activity returns.
        LibCommonsCore.getFlow().addListener("onActivityResult", activityResultListener);
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }
    //endregion

    //region --- Interface SocialApi ---
    @Override
    public boolean canLogin() {
        return true;
    }

    @Override
    public boolean canShare() {
        return true;
    }

    @Override
    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Null means no session; an expired token also counts as logged out.
        return accessToken != null && !accessToken.isExpired();
    }

    @Override
    public void login(Activity activity, LoginPojo pojo, Action1<String> loginCallback) {
        login(activity, pojo.facebookPermissions, loginCallback);
    }

    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void share(Activity activity, SharePojo pojo, Action1<String> shareCallback) {
        ShareFeedContent.Builder builder = new ShareFeedContent.Builder();

        // The link is optional; without it the feed content is built with no link.
        if (pojo.link != null) {
            builder.setLink(pojo.link);
        }

        ShareDialog shareDialog = new ShareDialog(activity);
        // Like a login's, the share outcome comes back through onActivityResult; shareCallback
        // gets {"code": ResponseCode} (and errorMessage on error).
        LibCommonsCore.getFlow().addListener("onActivityResult", activityResultListener);
        // Each share registers a new callback for its own dialog on the shared callbackManager.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                onShareCompleted(ResponseCode.ResponseCodeSuccess, null, shareCallback);
            }

            @Override
            public void onCancel() {
                onShareCompleted(ResponseCode.ResponseCodeCancel, null, shareCallback);
            }

            @Override
            public void onError(FacebookException error) {
                onShareCompleted(ResponseCode.ResponseCodeError, error.getLocalizedMessage(), shareCallback);
            }
        });
        shareDialog.show(builder.build(), ShareDialog.Mode.AUTOMATIC);
    }
    //endregion

    //region --- Helper methods ---
    private void getUserProfile(FBLoginResponsePojo responsePojo) {
        // After a successful login the current token is the one just granted, so the profile
        // fetched is that user's.
        GraphRequest request =
                GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        (object, response) -> onUserProfileReceived(responsePojo, response));

        Bundle parameters = new Bundle();
        // Only id and name are requested, the fields FBUserProfilePojo reads.
        parameters.putString("fields", "id,name");
        request.setParameters(parameters);

        request.executeAsync();
    }

    private void onActivityResult(Map<String, Object> result) {
        // The flow's map must hold Integer values under "requestCode" and "resultCode"; a missing
        // key fails when unboxing to int.
        int requestCode = (int) result.get("requestCode");
        int resultCode = (int) result.get("resultCode");
        Intent data = (Intent) result.get("intentData");
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void onLoginCompleted(FBLoginResponsePojo responsePojo) {
        LibCommonsCore.getFlow().removeListener("onActivityResult", activityResultListener);

        // For example a cancel (code -1) or error (code 1) is reported at once, while success
        // (code 0) waits for the profile request to fill userName.
        if (responsePojo.code != ResponseCode.ResponseCodeSuccess) {
            reportLoginResult(responsePojo);
        } else {
            getUserProfile(responsePojo);
        }
    }

    private void onShareCompleted(int code, String errorMessage, Action1<String> shareCallback) {
        LibCommonsCore.getFlow().removeListener("onActivityResult", activityResultListener);

        // Shares reuse the login pojo but set only code and errorMessage, leaving token and
        // userName unset.
        FBLoginResponsePojo responsePojo = new FBLoginResponsePojo();
        responsePojo.code = code;
        responsePojo.errorMessage = errorMessage;
        shareCallback.call(StorageUtils.toJson(responsePojo));
    }

    private void onUserProfileReceived(FBLoginResponsePojo responsePojo, GraphResponse response) {
        // On a Graph error the response is reported with the error code even though the login
        // itself succeeded, and the token stays attached.
        if (response.getError() == null) {
            FBUserProfilePojo fbUserProfilePojo =
                    StorageUtils.fromJson(response.getRawResponse(), FBUserProfilePojo.class);

            responsePojo.userName = fbUserProfilePojo.name;
        } else {
            responsePojo.code = ResponseCode.ResponseCodeError;
            responsePojo.errorMessage = response.getError().getErrorMessage();
        }
        reportLoginResult(responsePojo);
    }

    private void reportLoginResult(FBLoginResponsePojo responsePojo) {
        // loginCallback is set only by login, so this does nothing if no login was started through
        // this instance.
        if (loginCallback != null) {
            loginCallback.call(StorageUtils.toJson(responsePojo));
        }
    }
    //endregion
}
