/*
 * Stand-in for the video-meeting SDK's initialization callback (us.zoom.sdk), which can't be had.
 */
package us.zoom.sdk;

public interface ZoomSDKInitializeListener {
    /** errorCode 0 means success. */
    void onZoomSDKInitializeResult(int errorCode, int internalErrorCode);
}
