/*
 * Exposes social login, logout, sharing and capability checks to JavaScript in a WebView. Each
 * public method takes a JSON string, parses it on the io scheduler into a pojo whose service field
 * picks a SocialApi from the services map, and answers by calling the JavaScript function named in
 * the pojo's callback field. Login and share first wait for a foreground Activity and pair it with
 * the parsed request before starting the interactive flow; its result arrives later through
 * report. Failures at any step, including parse errors, go to analytics rather than to the page.
 */
package com.allatra.libsocial;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.allatra.commons.utils.StorageUtils;
import com.allatra.commons.utils.rx.Holder2;
import com.allatra.libsocial.facebook.FacebookApi;
import com.allatra.libsocial.pojo.CanLoginPojo;
import com.allatra.libsocial.pojo.CanSharePojo;
import com.allatra.libsocial.pojo.IsLoggedInPojo;
import com.allatra.libsocial.pojo.LoginPojo;
import com.allatra.libsocial.pojo.SharePojo;
import com.allatra.libsocial.pojo.SocialPojo;

import java.util.HashMap;
import java.util.Map;

import rx.Emitter;
import rx.Observable;
import rx.schedulers.Schedulers;

import timber.log.Timber;

import static com.allatra.commons.LibCommonsCore.getAnalyticsCore;
import static com.allatra.commons.LibCommonsCore.getJSEngineCore;
import static com.allatra.commons.LibCommonsCore.getLifecycleMonitor;
import static com.allatra.commons.utils.StorageUtils.fromJson;

public class LibSocialBridge {
    /**
     * Keyed by the SocialNetwork names and filled once in the constructor; a service value not in
     * the map makes get return null, so the following call throws and the subscriber's error
     * handler tracks it.
     */
    private final Map<String, SocialApi> services = new HashMap<>();

    //region --- Constructors ---
    public LibSocialBridge() {
        services.put(SocialNetwork.facebook, new FacebookApi());
        // The WeChat instance comes from the LibSocialCore singleton, so LibSocialCore.init must
        // have run before this bridge is constructed.
        services.put(SocialNetwork.weChat, LibSocialCore.getWeChatApi());

    }
    //endregion

    //region --- Public API ---
    @JavascriptInterface
    public void login(String rawPojo) {
        Timber.d("[%s] login(%s)", Thread.currentThread().getName(), rawPojo);

        // zip fires only once both sources have emitted, so the login starts only after the
        // foreground observer delivers an Activity and the JSON has been parsed; the combiner then
        // runs on the thread of whichever source emitted last.
        Observable.zip(
                createForegroundObservable(),
                Observable.just(rawPojo)
                        .observeOn(Schedulers.io())
                        .map(s -> fromJson(s, LoginPojo.class)),
                (activity, pojo) -> {
                    SocialApi socialApi = services.get(pojo.service);
                    // The login outcome comes back later through the callback passed here, which
                    // forwards it to the page via report; the value returned below is only used
                    // for the "login started" log.
                    socialApi.login(activity, pojo, s -> report(pojo.callback, s));
                    return pojo.callback;
                })
                .subscribe(
                        s -> Timber.d("login started."),
                        throwable -> getAnalyticsCore().trackError(throwable, "login failed."));
    }

    @JavascriptInterface
    public void isLoggedIn(String rawPojo) {
        Timber.d("[%s] isLoggedIn(%s)", Thread.currentThread().getName(), rawPojo);

        // Parsing, the service lookup and the isLoggedIn query all run on the io scheduler after
        // observeOn, not on the thread that called this method.
        Observable.just(rawPojo)
                .observeOn(Schedulers.io())
                .map(s -> fromJson(s, SocialPojo.class))
                .map(pojo -> {
                    IsLoggedInPojo loggedInPojo = new IsLoggedInPojo();

                    SocialApi socialApi = services.get(pojo.service);
                    loggedInPojo.isLoggedIn = socialApi.isLoggedIn();

                    // Holder2 carries the callback name in var1 and the result pojo in var2, so
                    // the subscriber can serialize var2 to JSON and pass it to that function.
                    return new Holder2<>(pojo.callback, loggedInPojo);
                })
                .subscribe(
                        s -> getJSEngineCore().callJSFunc(s.var1, StorageUtils.toJson(s.var2)),
                        throwable -> getAnalyticsCore().trackError(throwable, "isLoggedIn failed."));
    }

    @JavascriptInterface
    public void logout(String rawPojo) {
        Timber.d("[%s] logout(%s)", Thread.currentThread().getName(), rawPojo);

        // Same pipeline as isLoggedIn, but the page's callback is invoked with no argument once
        // logout returns.
        Observable.just(rawPojo)
                .observeOn(Schedulers.io())
                .map(s -> fromJson(s, SocialPojo.class))
                .map(pojo -> {
                    SocialApi socialApi = services.get(pojo.service);
                    socialApi.logout();

                    return pojo.callback;
                })
                .subscribe(
                        s -> getJSEngineCore().callJSFunc(s),
                        throwable -> getAnalyticsCore().trackError(throwable, "logout failed."));
    }

    @JavascriptInterface
    public void canLogin(String rawPojo) {
        Timber.d("[%s] canLogin(%s)", Thread.currentThread().getName(), rawPojo);

        // Answers with a CanLoginPojo serialized to JSON, through the same parse, lookup and
        // callback steps as isLoggedIn.
        Observable.just(rawPojo)
                .observeOn(Schedulers.io())
                .map(s -> fromJson(s, SocialPojo.class))
                .map(pojo -> {
                    CanLoginPojo canLoginPojo = new CanLoginPojo();

                    SocialApi socialApi = services.get(pojo.service);
                    canLoginPojo.canLogin = socialApi.canLogin();

                    return new Holder2<>(pojo.callback, canLoginPojo);
                })
                .subscribe(
                        s -> getJSEngineCore().callJSFunc(s.var1, StorageUtils.toJson(s.var2)),
                        throwable -> getAnalyticsCore().trackError(throwable, "canLogin failed."));

    }

    @JavascriptInterface
    public void canShare(String rawPojo) {
        Timber.d("[%s] canShare(%s)", Thread.currentThread().getName(), rawPojo);

        // Answers with a CanSharePojo serialized to JSON, through the same parse, lookup and
        // callback steps as isLoggedIn.
        Observable.just(rawPojo)
                .observeOn(Schedulers.io())
                .map(s -> fromJson(s, SocialPojo.class))
                .map(pojo -> {
                    CanSharePojo canSharePojo = new CanSharePojo();

                    SocialApi socialApi = services.get(pojo.service);
                    canSharePojo.canShare = socialApi.canShare();

                    return new Holder2<>(pojo.callback, canSharePojo);
                })
                .subscribe(
                        s -> getJSEngineCore().callJSFunc(s.var1, StorageUtils.toJson(s.var2)),
                        throwable -> getAnalyticsCore().trackError(throwable, "canShare failed."));
    }

    @JavascriptInterface
    public void share(String rawPojo) {
        Timber.d("[%s] share(%s)", Thread.currentThread().getName(), rawPojo);

        // Mirrors login: the share dialog opens only after both a foreground Activity and the
        // parsed SharePojo are available, and its outcome reaches the page later through report.
        Observable.zip(
                createForegroundObservable(),
                Observable.just(rawPojo)
                        .observeOn(Schedulers.io())
                        .map(s -> fromJson(s, SharePojo.class)),
                (activity, pojo) -> {
                    SocialApi socialApi = services.get(pojo.service);
                    socialApi.share(activity, pojo, s -> report(pojo.callback, s));

                    return pojo.callback;
                })
                .subscribe(
                        s -> Timber.d("share started."),
                        throwable -> getAnalyticsCore().trackError(throwable, "share failed."));
    }
    //endregion

    //region --- Helper methods ---
    private Observable<Activity> createForegroundObservable() {
        // Emits each Activity the lifecycle monitor reports as foreground and never completes on
        // its own; LATEST keeps only the newest Activity while downstream is not requesting, so a
        // stale one is not handed to the flow.
        return Observable.create(
                subscriber -> getLifecycleMonitor().getForegroundObserver().addListener(subscriber::onNext),
                Emitter.BackpressureMode.LATEST);
    }

    private void report(String callback, String data) {
        // Hands the raw result string, already JSON from the SocialApi, to the named JavaScript
        // function unchanged.
        getJSEngineCore().callJSFunc(callback, data);
    }
    //endregion
}
