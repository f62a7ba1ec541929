/*
 * Exposes methods to JavaScript in a WebView through @JavascriptInterface, and each method takes
 * one JSON string. Observable.just emits that string on the calling thread, and
 * observeOn(Schedulers.io()) moves the parsing and the work onto an RxJava IO thread, so the
 * JavaScript call does not wait for them. StorageUtils.fromJson turns the string into a request
 * object, and the later steps act on it through LibCommonsCore services. A failure anywhere in a
 * chain reaches that chain's error handler. The two event methods share flowSubscriptions.
 */
package com.allatra.commons.bridge;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.bridge.pojo.GetFilePojo;
import com.allatra.commons.bridge.pojo.GetNetworkReportsPojo;
import com.allatra.commons.bridge.pojo.LogPojo;
import com.allatra.commons.bridge.pojo.ShareFilePojo;
import com.allatra.commons.bridge.pojo.SubscribeForEventPojo;
import com.allatra.commons.utils.SharingUtils;
import com.allatra.commons.utils.StorageUtils;
import com.allatra.commons.utils.cache.CacheUtils;
import com.allatra.commons.utils.network.Downloader;
import com.allatra.commons.utils.rx.FinalWrapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

import static com.allatra.commons.bridge.pojo.ChannelType.ChannelTypeDebug;
import static com.allatra.commons.bridge.pojo.ChannelType.ChannelTypeInfo;
import static com.allatra.commons.bridge.pojo.ChannelType.ChannelTypeWarn;

public class LibCommonsBridge {
    /**
     * Holds one listener per event name, so a later call can pass the same Action1 instance back
     * to the flow's removeListener. Calls can run on different IO threads, so every access is
     * inside a block synchronized on this map.
     */
    private Map<String, Action1<Map<String, Object>>> flowSubscriptions = new HashMap<>();

    //logging
    @JavascriptInterface
    public void log(String metaData) {
        Timber.d("[%s] log()", Thread.currentThread().getName());
        // A malformed JSON string throws inside map, so it reaches the trackError handler rather
        // than the JavaScript caller.
        Observable.just(metaData)
                .observeOn(Schedulers.io())
                .map(rawData -> StorageUtils.fromJson(rawData, LogPojo.class))
                .map(logPojo -> {
                    // Compares the channel letter with the ChannelType constants. A letter that
                    // matches none of them falls through: nothing is logged, and the callback is
                    // still returned.
                    switch (logPojo.channel) {
                        case ChannelTypeInfo:
                            // Timber.tag applies the given tag to the next log call only. A null
                            // tag leaves Timber to choose its own.
                            if (logPojo.tag != null) {
                                Timber.tag(logPojo.tag).i(logPojo.message);
                            } else {
                                Timber.i(logPojo.message);
                            }
                            break;
                        case ChannelTypeDebug:
                            if (logPojo.tag != null) {
                                Timber.tag(logPojo.tag).d(logPojo.message);
                            } else {
                                Timber.d(logPojo.message);
                            }
                            break;
                        case ChannelTypeWarn:
                            if (logPojo.tag != null) {
                                Timber.tag(logPojo.tag).w(logPojo.message);
                            } else {
                                Timber.w(logPojo.message);
                            }
                            break;
                    }
                    // The onNext handler below ignores this value, so no call goes back to the
                    // page.
                    return logPojo.callback;
                })
                .subscribe(
                        callback -> {},
                        error -> LibCommonsCore.getAnalyticsCore().trackError(error, "log failed.")
                );
    }

    @JavascriptInterface
    public void openOrShareFile(String metaData) {
        Timber.d("[%s] openOrShareFile(%s)", Thread.currentThread().getName(), metaData);
        Observable.just(metaData)
                .observeOn(Schedulers.io())
                .map(rawData -> StorageUtils.fromJson(rawData, ShareFilePojo.class))
                .map(shareFilePojo -> {
                    // TextUtils.isEmpty treats null and "" alike, so a given mimeType is kept and
                    // only a missing or blank one is derived from type.
                    if (TextUtils.isEmpty(shareFilePojo.mimeType)) {
                        shareFilePojo.mimeType = SharingUtils.normalizeMimeType(shareFilePojo.type);
                    }
                    return shareFilePojo;
                })
                .map(shareFilePojo -> {
                    // The file is looked up in the cache under its normalized name. Any failure in
                    // the lookup or in sharing goes to trackError.
                    File file = CacheUtils.getFileFromCache(CacheUtils.normalizeFileName(shareFilePojo.fileName)).file;
                    SharingUtils.shareFile(file, shareFilePojo.mimeType);
                    return shareFilePojo.callback;
                })
                .subscribe(callback -> {},
                        error -> LibCommonsCore.getAnalyticsCore().trackError(error, "openOrShareFile failed.")
                );
    }

    @JavascriptInterface
    public void subscribeForEvent(String metaData) {
        Timber.d("[%s] subscribeForLifecycle(%s)", Thread.currentThread().getName(), metaData);
        Observable.just(metaData)
                .observeOn(Schedulers.io())
                .map(rawData -> StorageUtils.fromJson(rawData, SubscribeForEventPojo.class))
                .map(eventPojo -> {
                    // The containment check, the removal, the put and the add must run as one
                    // unit. Otherwise two concurrent calls for the same event could leave the map
                    // and the flow holding different listeners.
                    synchronized (flowSubscriptions) {
                        //remove old listener if had
                        if (flowSubscriptions.containsKey(eventPojo.event)) {
                            // Without this removal, the old listener would stay registered and the
                            // event would call both callbacks.
                            LibCommonsCore.getFlow().removeListener(eventPojo.event, flowSubscriptions.get(eventPojo.event));
                        }

                        //create new listener
                        Action1<Map<String, Object>> action = data -> LibCommonsCore.getJSEngineCore().callJSFunc(eventPojo.callback);

                        //assign listener
                        flowSubscriptions.put(eventPojo.event, action);
                        // The listener ignores the event's data map and only calls the page's
                        // callback by name.
                        LibCommonsCore.getFlow().addListener(eventPojo.event, action);
                    }
                    return eventPojo.callback;
                })
                .subscribe(
                        callback -> {},
                        error -> LibCommonsCore.getAnalyticsCore().trackError(error, "subscribeForEvent failed.")
                );
    }

    @JavascriptInterface
    public void unsubscribeFromEvent(String metaData) {
        Timber.d("[%s] unsubscribeFromEvent(%s)", Thread.currentThread().getName(), metaData);
        Observable.just(metaData)
                .observeOn(Schedulers.io())
                .map(rawData -> StorageUtils.fromJson(rawData, SubscribeForEventPojo.class))
                .map(eventPojo -> {
                    synchronized (flowSubscriptions) {
                        // remove hands back the stored listener, which is the instance the flow
                        // needs in order to drop it.
                        LibCommonsCore.getFlow().removeListener(eventPojo.event, flowSubscriptions.remove(eventPojo.event));
                    }
                    // Unlike subscribeForEvent, this callback is called in onNext, on the same IO
                    // thread.
                    return eventPojo.callback;
                })
                .subscribe(
                        callback -> LibCommonsCore.getJSEngineCore().callJSFunc(callback),
                        error -> LibCommonsCore.getAnalyticsCore().trackError(error, "unsubscribeFromEvent failed."));
    }

    @JavascriptInterface
    public void getFile(String metaData) {
        Timber.d("[%s] getFile(%s)", Thread.currentThread().getName(), metaData);
        // A lambda can capture only an effectively final local, so the request is carried out
        // through this holder's var field. The error handler gets only the Throwable, so it reads
        // the failed request from the holder. If the JSON does not parse, var is still null when
        // reportError runs.
        FinalWrapper<GetFilePojo> wrapper = new FinalWrapper<>();
        Observable.just(metaData)
                .observeOn(Schedulers.io())
                .map(rawData -> StorageUtils.fromJson(rawData, GetFilePojo.class))
                .map(getFilePojo -> {
                    wrapper.var = getFilePojo;
                    // flatMap passes the request to Downloader.load. Each item it emits goes to
                    // reportSuccessDownload, and completion logs success.
                    return getFilePojo;
                })
                .flatMap(Downloader::load)
                .subscribe(Downloader::reportSuccessDownload,
                        error -> Downloader.reportError(error, wrapper.var),
                        () -> Timber.d("getFile success")
                );
    }

    @JavascriptInterface
    public void getNetworkReports(String metaData) {
        Timber.d("[%s] getNetworkReports(%s)", Thread.currentThread().getName(), metaData);
        Observable.just(metaData)
                .observeOn(Schedulers.io())
                .map(rawData -> StorageUtils.fromJson(rawData, GetNetworkReportsPojo.class))
                .map(pojo -> {
                    // rawOperations picks which web watcher output is sent, and any report carried
                    // in the JSON is overwritten.
                    pojo.report = pojo.rawOperations
                            ? LibCommonsCore.getWebWatcher().getRawOperations()
                            : LibCommonsCore.getWebWatcher().getReports();
                    // The report goes back as the argument of the named callback.
                    return pojo;
                })
                .subscribe(pojo -> LibCommonsCore.getJSEngineCore().callJSFunc(pojo.callback, pojo.report),
                        error -> LibCommonsCore.getAnalyticsCore().trackError(error, "getNetworkReports failed.")
                );
    }
}
