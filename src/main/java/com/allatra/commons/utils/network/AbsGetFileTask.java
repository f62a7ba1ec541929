/*
 * Base for a task that turns a download response into a file path and reports progress while doing
 * so. The constructor takes the writer and monitor id from the request object and, when that
 * object names script callbacks, swaps the default progress handlers for ones that send a
 * JSON-serialized GetFileCallbackPojo to the script engine. Subclasses supply writeResponse, and
 * the setters return this so they can be chained.
 */
package com.allatra.commons.utils.network;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.bridge.pojo.GetFileCallbackPojo;
import com.allatra.commons.bridge.pojo.GetFilePojo;
import com.allatra.commons.utils.LogUtils;
import com.allatra.commons.utils.StorageUtils;
import com.allatra.commons.utils.bounce.Bounce;
import com.allatra.commons.utils.bounce.IgnoreBounce;

import rx.functions.Action1;
import rx.functions.Action4;

import timber.log.Timber;

public abstract class AbsGetFileTask {
    protected final GetFilePojo pojo;
    protected final CacheFileWriter fileWriter;

    protected int monitorId;

    //UI Controls
    protected boolean makeItVisible = false;

    //callback
    protected Bounce bounce = new IgnoreBounce(1500L);

    /**
     * Default handler only logs the progress as a percentage, passing the log call through the
     * bounce built with 1500 ms.
     */
    protected Action1<Float> onProgress = progress -> bounce.call(
            () -> Timber.d("onProgress %s", LogUtils.toPercent(progress.floatValue()))
    );

    /**
     * Default detailed handler ignores its arguments: task id, buffer length, bytes read so far
     * and file size.
     */
    protected Action4<Integer, Long, Long, Long> onDetailedProgress = (taskId, bufferLength, bytesRead, fileSize) -> {
    };

    public AbsGetFileTask(GetFilePojo pojo) {
        this.pojo = pojo;
        fileWriter = pojo.fileWriter;

        setMonitorId(pojo.monitorId);

        //Bridge js call to progress callback
        if (pojo.progressCallback != null) {
            // The script receives the request's own taskId together with the float progress value.
            setOnProgress(progress -> {
                GetFileCallbackPojo getFileCallbackPojo = new GetFileCallbackPojo();
                getFileCallbackPojo.taskId = pojo.taskId;
                getFileCallbackPojo.progress = progress;

                LibCommonsCore.getJSEngineCore().callJSFunc(pojo.progressCallback, StorageUtils.toJson(getFileCallbackPojo));
            });
        }

        //Bridge js call to detailed progress callback
        if (pojo.detailedProgressCallback != null) {
            // Unlike the plain progress bridge, the task id here comes from the caller's argument
            // rather than from the request object.
            setOnDetailedProgress((taskId, bufferLength, bytesRead, fileSize) -> {
                GetFileCallbackPojo getFileCallbackPojo = new GetFileCallbackPojo();
                getFileCallbackPojo.taskId = taskId;
                getFileCallbackPojo.bufferLength = bufferLength;
                getFileCallbackPojo.bytesRead = bytesRead;
                getFileCallbackPojo.fileSize = fileSize;

                LibCommonsCore.getJSEngineCore().callJSFunc(pojo.detailedProgressCallback, StorageUtils.toJson(getFileCallbackPojo));
            });
        }
    }

    public AbsGetFileTask setMonitorId(int monitorId) {
        this.monitorId = monitorId;
        return this;
    }

    public AbsGetFileTask setMakeItVisible(boolean visible) {
        this.makeItVisible = visible;
        return this;
    }

    public AbsGetFileTask setOnProgress(Action1<Float> onProgress) {
        this.onProgress = onProgress;
        return this;
    }

    public AbsGetFileTask setOnDetailedProgress(Action4<Integer, Long, Long, Long> onDetailedProgress) {
        this.onDetailedProgress = onDetailedProgress;
        return this;
    }

    public abstract String writeResponse(GetFileResponse res);
}
