/*
 * Video view that creates its SimpleExoPlayer on the first setSource and releases it on detach or
 * the "release" state; setSource may then build a new one. State changes and seeks do nothing
 * while no player exists, so a source must be set first. Player events drive the flow: the first
 * ready state fires the loaded listeners, playing starts a tick loop that reports progress to the
 * optional seeker and the time listeners, and stopping at or past the duration fires the end
 * listeners. While a player exists, the view also follows the app's onPause and onResume events.
 */
package com.allatra.libui.views.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.CallbackUtils;
import com.allatra.commons.utils.StorageUtils;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.R;
import com.allatra.libui.screen.ViewRegistry;
import com.allatra.libui.views.slider.SliderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Action2;

import timber.log.Timber;

public class ExoView extends PlayerView {
    /**
     * One instance is shared by every seeker this view is given.
     */
    private final SeekerTouchListener touchListener = new SeekerTouchListener(this);

    /**
     * Created without a Looper argument, so it posts to the thread that constructs the view.
     */
    private Handler handler = new Handler();
    private List<Action2<Long, Long>> timeListeners = new ArrayList<>();
    /**
     * Never null: setProgressListener replaces null with the empty action.
     */
    private Action1<Float> progressListener = CallbackUtils.EMPTY_ACTION1_FLOAT;
    private List<Action1<Long>> loadedListeners = new ArrayList<>();
    private List<Action0> endListeners = new ArrayList<>();
    private SimpleExoPlayer player;

    private SliderView seeker;
    private ProgressiveMediaSource.Factory mediaFactory;
    /**
     * Reset by setSource and set on the first ready state; it gates the tick loop and end
     * detection.
     */
    private boolean isLoaded;
    private boolean isPlaying = false;
    private Runnable tickFunc;
    /**
     * Kept in final fields so removeListener gets the same object that addListener got; a fresh
     * method reference would be a different object.
     */
    private final Action1<Map<String, Object>> pauseListener = this::doOnPause;
    private final Action1<Map<String, Object>> resumeListener = this::doOnResume;

    public ExoView(Context context) {
        super(context);
    }

    public ExoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the player before the view leaves the window.
        release();
        super.onDetachedFromWindow();
    }

    public void setSource(String source) {
        // Cleared so the loaded listeners fire again for the new source.
        isLoaded = false;
        if (player == null) {
            init();
        }
        if (StorageUtils.isFile(source)) {
            Timber.d("Trying to play file.");
            player.prepare(mediaFactory.createMediaSource(Uri.parse(source)));
        } else if (StorageUtils.isAsset(source)) {
            Timber.d("Trying to play asset.");
            // Asset sources are rewritten by getValidAssetPath before being parsed, unlike files
            // and links.
            source = StorageUtils.getValidAssetPath(source);
            player.prepare(mediaFactory.createMediaSource(Uri.parse(source)));
        } else if (StorageUtils.isWebLink(source)) {
            Timber.d("Trying to stream link.");
            player.prepare(mediaFactory.createMediaSource(Uri.parse(source)));
        } else {
            Timber.e("Can't load video file '%s!'", source);
        }
    }

    public void setState(@PlayerState String state) {
        if (player == null) {
            return;
        }

        switch (state) {
            case PlayerState.PlayerStatePlay:
                player.setPlayWhenReady(true);
                break;
            case PlayerState.PlayerStatePause:
                player.setPlayWhenReady(false);
                break;
            // Stop is a pause plus a seek to the start.
            case PlayerState.PlayerStateStop:
                player.setPlayWhenReady(false);
                player.seekTo(0);
                break;
            case PlayerState.PlayerStateRelease:
                release();
                break;
            default:
                Assertions.fail("Unknown player state %s!", state);
        }
    }

    /**
     * Returns 0 while no player exists.
     */
    public long safeGetDuration() {
        if (player == null) {
            return 0;
        }

        return player.getDuration();
    }

    public void safeSeekTo(long position) {
        if (player == null) {
            return;
        }

        // Clamps into 0..duration. Example: duration 10000 with 12000 gives 10000, and -500 gives
        // 0.
        position = Math.max(0, Math.min(player.getDuration(), position));

        player.seekTo(position);
    }

    public void safeSeekBy(long diff) {
        if (player == null) {
            return;
        }

        // Relative seek through the same clamp. Example: position 3000 and diff -5000 give -2000,
        // so the seek goes to 0.
        safeSeekTo(player.getCurrentPosition() + diff);
    }

    public void setSeekerById(String id) {
        // The registry is read from the view tag under R.integer.registry.
        View seeker = ((ViewRegistry) getTag(R.integer.registry)).get(id);
        if (Assertions.assertInstanceOf(seeker, SliderView.class)) {
            return;
        }

        setSeeker((SliderView) seeker);
    }

    public void setSeeker(SliderView seeker) {
        this.seeker = seeker;
        // Without a seeker, progress goes to the empty action.
        if (seeker == null) {
            setProgressListener(null);
        } else {
            seeker.setOnTouchListener(touchListener);
            setProgressListener(ratio -> seeker.setProgress(seeker.getMax() * ratio, false));
        }
    }

    public void addVideoProgressListener(Action2<Long, Long> listener) {
        timeListeners.add(listener);
    }

    public void clearVideoProgressListeners() {
        timeListeners.clear();
    }

    private void setProgressListener(Action1<Float> progressListener) {
        this.progressListener = progressListener;

        if (this.progressListener == null) {
            this.progressListener = CallbackUtils.EMPTY_ACTION1_FLOAT;
        }
    }

    public void addVideoLoadedListener(Action1<Long> listener) {
        loadedListeners.add(listener);
    }

    public void clearVideoLoadedListeners() {
        loadedListeners.clear();
    }

    public void addVideoEndListener(Action0 listener) {
        endListeners.add(listener);
    }

    public void clearVideoEndListeners() {
        endListeners.clear();
    }

    private void onVideoLoaded() {
        // Runs once per source, when the player first reaches the ready state, and passes the
        // duration to each loaded listener.
        isLoaded = true;
        long duration = player.getDuration();
        for (Action1<Long> listener : loadedListeners) {
            listener.call(duration);
        }
    }

    private void onVideoEnd() {
        for (Action0 endListener : endListeners) {
            endListener.call();
        }
    }

    private void checkPosition() {
        if (player != null && isLoaded) {
            // Progress is position over duration. Example: 2500 of 10000 gives 0.25, which the
            // seeker turns into a quarter of its max.
            progressListener.call((float) player.getCurrentPosition() / player.getDuration());

            for (Action2<Long, Long> listener : timeListeners) {
                listener.call(player.getCurrentPosition(), player.getDuration());
            }

            // Removing the pending tick first keeps a single loop running when checkPosition is
            // called again from a state change.
            handler.removeCallbacks(tickFunc);
            tickFunc = () -> checkPosition();
            // Re-posted every 41 ms, about 24 times a second, for as long as a player exists and
            // the source is loaded, whether or not it is playing.
            handler.postDelayed(tickFunc, 41);
        }
    }

    private void doOnPause(Map<String, Object> args) {
        setState(PlayerState.PlayerStatePause);
    }

    private void doOnResume(Map<String, Object> args) {
        setState(PlayerState.PlayerStatePlay);
    }

    private void init() {
        player = ExoPlayerFactory.newSimpleInstance(getContext());
        setPlayer(player);
        setUseController(false);
        hideController();

        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (!isLoaded && playbackState == Player.STATE_READY) {
                    onVideoLoaded();
                }

                isPlaying = playWhenReady && playbackState == Player.STATE_READY;

                if (isPlaying) {
                    checkPosition();
                } else if (isLoaded && player.getCurrentPosition() >= player.getDuration()) {
                    onVideoEnd();
                }
            }
        });

        // The package name is passed as the user agent for network requests.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                getContext().getPackageName());
        mediaFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);

        // Registered here and removed in release, so the view reacts to app pause and resume only
        // while a player exists.
        LibCommonsCore.getFlow().addListener("onPause", pauseListener);
        LibCommonsCore.getFlow().addListener("onResume", resumeListener);
    }

    private void release() {
        if (player == null) {
            return;
        }

        // The view is detached from the player before it is released; nulling the field makes the
        // next setSource build a new one.
        setPlayer(null);
        player.release();
        player = null;
        LibCommonsCore.getFlow().removeListener("onPause", pauseListener);
        LibCommonsCore.getFlow().removeListener("onResume", resumeListener);
    }
}
