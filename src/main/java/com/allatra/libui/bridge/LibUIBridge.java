/*
 * Exposes methods to WebView JavaScript. Each one takes a JSON string and parses it into a request
 * object on the io scheduler. Most then pair it with a ScreenManager from LibUICore's
 * screen-manager observer, do the UI work on the Android main thread and call the JavaScript
 * callback named in the request through the JS engine core. Calls that need a ScreenManager wait
 * until that observer emits one. Any error in a chain goes to onError and the callback is not
 * invoked.
 */
package com.allatra.libui.bridge;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.CollectionUtils;
import com.allatra.commons.utils.StorageUtils;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.commons.utils.rx.Holder2;
import com.allatra.libui.LibUICore;
import com.allatra.libui.bridge.pojo.AddTextResourcesPojo;
import com.allatra.libui.bridge.pojo.CallbackPojo;
import com.allatra.libui.bridge.pojo.ExecuteCommandsPojo;
import com.allatra.libui.bridge.pojo.GetTextResourcesPojo;
import com.allatra.libui.bridge.pojo.ResourcesPojo;
import com.allatra.libui.bridge.pojo.ScreenConfPojo;
import com.allatra.libui.bridge.pojo.ShowKeyboardPojo;
import com.allatra.libui.bridge.pojo.StatusBarPojo;
import com.allatra.libui.screen.ResourceNode;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.screenmanager.ScreenManager;
import com.allatra.libui.utils.LibUIParser;
import com.allatra.libui.utils.UIUtils;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class LibUIBridge {
    /**
     * JavaScript calls arrive on a WebView background thread, not the main thread, so every chain
     * switches schedulers before it touches views.
     */
    @JavascriptInterface
    public void executeCommands(String pojoJSON) {
        Timber.d("[%s]Execute executeCommands(%s)", Thread.currentThread().getName(), pojoJSON);

        // zipWith pairs the single parsed request with the first ScreenManager emitted; the
        // request source emits only once, so the zip ends after one pair. The commands and
        // callback reach modifyWithData on the main thread.
        Observable.just(pojoJSON)
                .observeOn(Schedulers.io())
                .map(json -> LibUIParser.fromJson(json, ExecuteCommandsPojo.class))
                .zipWith(createScreenManagerObservable(), (pojo, manager) -> new Holder2<>(manager, pojo))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(holder -> holder.var1.modifyWithData(holder.var2.commands, holder.var2.callback), this::onError);
    }

    @JavascriptInterface
    public void getScreenConfig(String pojoJSON) {
        Timber.d("[%s] getScreenConfig(%s)", Thread.currentThread().getName(), pojoJSON);

        // Needs no ScreenManager and never moves to the main thread, so the callback is invoked
        // from an io thread.
        Observable.just(pojoJSON)
                .observeOn(Schedulers.io())
                .map(json -> StorageUtils.fromJson(json, CallbackPojo.class))
                .map(pojo -> {
                    // Width and height come from the actual screen size in pixels; scale and dpi
                    // come from the global context's display metrics.
                    Point screenSize = UIUtils.getActualScreenSize(LibCommonsCore.getGlobalContext());
                    DisplayMetrics displayMetrics = LibCommonsCore.getGlobalContext().getResources().getDisplayMetrics();

                    ScreenConfPojo responsePojo = new ScreenConfPojo();
                    responsePojo.width = screenSize.x;
                    responsePojo.height = screenSize.y;
                    responsePojo.callback = pojo.callback;
                    responsePojo.scale = displayMetrics.density;
                    responsePojo.dpi = displayMetrics.densityDpi;

                    return responsePojo;
                }).subscribe(pojo -> {
            // The whole response, including the callback name, is serialized and passed as the
            // callback's argument.
            LibCommonsCore.getJSEngineCore().callJSFunc(pojo.callback, StorageUtils.toJson(pojo));
        }, this::onError);
    }

    @JavascriptInterface
    public void addTextResources(String pojoJSON) {
        Timber.d("[%s]Execute addTextResources(%s)", Thread.currentThread().getName(), pojoJSON);

        Observable.just(pojoJSON)
                .observeOn(Schedulers.io())
                .map(json -> LibUIParser.fromJson(json, AddTextResourcesPojo.class))
                .zipWith(createScreenManagerObservable(), (pojo, manager) -> new Holder2<>(manager, pojo))
                .observeOn(AndroidSchedulers.mainThread())
                .map(pair -> {
                    // An unknown screenId skips adding resources, but the callback still runs.
                    Screen screen = pair.var1.getScreen(pair.var2.screenId);
                    if (screen != null) {
                        screen.getResourceNode().textProvider.addResources(pair.var2.rawResources);
                    }
                    return pair.var2.callback;
                })
                .subscribe(callback -> LibCommonsCore.getJSEngineCore().callJSFunc(callback), this::onError);
    }

    @JavascriptInterface
    public void getTextResources(String pojoJSON) {
        Timber.d("[%s]Execute getTextResources(%s)", Thread.currentThread().getName(), pojoJSON);

        Observable.just(pojoJSON)
                .observeOn(Schedulers.io())
                .map(json -> LibUIParser.fromJson(json, GetTextResourcesPojo.class))
                .zipWith(createScreenManagerObservable(), (pojo, manager) -> new Holder2<>(manager, pojo))
                .observeOn(AndroidSchedulers.mainThread())
                .map(pair -> {
                    Screen screen = pair.var1.getScreen(pair.var2.screenId);
                    // An unknown screenId gives an empty string instead of a JSON map, so
                    // JavaScript receives "" rather than an error.
                    String json = screen != null ? StorageUtils.mapToJson(screen.getResourceNode().textProvider.getResources()) : "";
                    return new Holder2<>(pair.var2.callback, json);
                })
                .subscribe(pair -> LibCommonsCore.getJSEngineCore().callJSFunc(pair.var1, pair.var2), this::onError);
    }

    @JavascriptInterface
    public void showKeyboard(String pojoJSON) {
        Timber.d("[%s]Execute showKeyboard(%s)", Thread.currentThread().getName(), pojoJSON);

        // Holder2::new takes its arguments in source order, so the manager is var1 and the request
        // var2, as in the zipWith calls.
        Observable.zip(createScreenManagerObservable(), Observable.just(pojoJSON)
                .observeOn(Schedulers.io())
                .map(json -> LibUIParser.fromJson(json, ShowKeyboardPojo.class)), Holder2::new)
                .observeOn(AndroidSchedulers.mainThread())
                .map(pair -> {
                    UIUtils.showKeyboardIfAble(pair.var1, pair.var2.target);
                    return pair.var2.callback;
                })
                .subscribe(callback -> LibCommonsCore.getJSEngineCore().callJSFunc(callback), this::onError);
    }

    @JavascriptInterface
    public void hideKeyboard(String pojoJSON) {
        Timber.d("[%s]Execute hideKeyboard(%s)", Thread.currentThread().getName(), pojoJSON);

        Observable.zip(createScreenManagerObservable(), Observable.just(pojoJSON)
                .observeOn(Schedulers.io())
                .map(json -> LibUIParser.fromJson(json, CallbackPojo.class)), Holder2::new)
                .observeOn(AndroidSchedulers.mainThread())
                .map(pair -> {
                    // This request carries only a callback; the keyboard is hidden through the
                    // manager's root view.
                    UIUtils.hideKeyboardForced(pair.var1.getRoot());
                    return pair.var2.callback;
                })
                .subscribe(callback -> LibCommonsCore.getJSEngineCore().callJSFunc(callback), this::onError);
    }

    @JavascriptInterface
    public void setupDefaultResources(String pojoJSON) {
        Timber.d("[%s]Execute setupDefaultResources(%s)", Thread.currentThread().getName(), pojoJSON);

        Observable.just(pojoJSON)
                .observeOn(Schedulers.io())
                .map(json -> LibUIParser.fromJson(json, ResourcesPojo.class))
                .flatMap(pojo -> {
                    // Any request that names a locale clears the parser's text cache before
                    // loading.
                    if (pojo.locale != null) {
                        LibUIParser.clearTextCache();
                    }
                    // Each kind of resource comes from its directories when that list is not
                    // empty, otherwise from the inline data in the request; zip waits for both
                    // before passing on the merged request. For example, an empty
                    // localeDirectories with localesData set uses localesData as given.
                    return Observable.zip(!CollectionUtils.isEmpty(pojo.localeDirectories) ?
                            LibUIParser.loadTextResources(pojo.locale, pojo.localeDirectories) :
                            Observable.just(pojo.localesData), !CollectionUtils.isEmpty(pojo.imageDirectories) ?
                            LibUIParser.mapImageResources(pojo.imageDirectories) :
                            Observable.just(pojo.imageData), (localeData, imageData) -> {
                                pojo.localesData = localeData;
                                pojo.imageData = imageData;
                                return pojo;
                            });
                })
                .zipWith(createScreenManagerObservable(), (pojo, manager) -> new Holder2<>(manager, pojo))
                .observeOn(AndroidSchedulers.mainThread())
                .map(pair -> {
                    ResourceNode resourceNode = pair.var1.getResourceNode();
                    // The locale is always overwritten, even with null, but the status bar
                    // settings change only when the request supplies them.
                    resourceNode.textProvider.locale = pair.var2.locale;
                    resourceNode.textProvider.addResources(pair.var2.localesData);
                    resourceNode.imageProvider.addResources(pair.var2.imageData);

                    if (pair.var2.statusBarPojo != null) {
                        resourceNode.statusBarPojo = pair.var2.statusBarPojo;
                    }

                    // Listeners are notified only after both providers and the status bar settings
                    // are updated.
                    pair.var1.notifyResourcesUpdated();
                    return pair.var2.callback;
                })
                .subscribe(callback -> LibCommonsCore.getJSEngineCore().callJSFunc(callback), this::onError);
    }

    @JavascriptInterface
    public void setupStatusBar(String pojoJSON) {
        Timber.d("[%s]Execute setupStatusBar(%s)", Thread.currentThread().getName(), pojoJSON);

        Observable.just(pojoJSON)
                .observeOn(Schedulers.io())
                .map(json -> LibUIParser.fromJson(json, StatusBarPojo.class))
                .observeOn(AndroidSchedulers.mainThread())
                .map(pojo -> {
                    UIUtils.setupStatusBar(pojo);
                    return pojo.callback;
                })
                .map(callback -> {
                    // The flow event fires after the status bar is configured and before the
                    // JavaScript callback.
                    LibCommonsCore.getFlow().onEvent("onSetupStatusBar");
                    return callback;
                })
                .subscribe(callback -> LibCommonsCore.getJSEngineCore().callJSFunc(callback), this::onError);
    }

    private void onError(Throwable err) {
        // Errors are only reported here; nothing is sent back to JavaScript.
        Assertions.fail(err, err.getMessage());
    }

    //***** PRIVATE METHODS *****//
    private Observable<ScreenManager> createScreenManagerObservable() {
        // Each subscription adds a listener to LibUICore's screen-manager observer and emits every
        // manager it reports, keeping only the latest if the consumer falls behind.
        return Observable.create(subscriber ->
                LibUICore.getScreenManagerObserver().addListener(subscriber::onNext), Emitter.BackpressureMode.LATEST);
    }
}
