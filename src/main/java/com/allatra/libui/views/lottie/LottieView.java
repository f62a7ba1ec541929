/*
 * Lottie animation view that keeps state the base view would lose, or state that arrives before
 * loading. Every value callback added is recorded and replayed whenever a composition is set.
 * Actions can be queued to run once a composition has loaded. Start and finish listeners are
 * tracked so each kind can be removed as a group. The last max frame is kept so playback can
 * resume on reattach. setAnimation with a different path drops the recorded callbacks.
 */
package com.allatra.libui.views.lottie;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.allatra.libui.animation.AnimatorFinishListener;
import com.allatra.libui.animation.AnimatorStartListener;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;

public class LottieView extends LottieAnimationView {
	private List<AnimatorStartListener> startListeners = new ArrayList<>();
	private List<AnimatorFinishListener> finishListeners = new ArrayList<>();

	private List<Action0> animationReadyListeners = new ArrayList<>();
	/**
	 * Set to true by the first setComposition and never reset. After that, ready listeners run
	 * immediately, even during a later setAnimation.
	 */
	private boolean isAnimationLoaded = false;

	private Integer maxFrame;
	private List<LottieKeyPathData> keyPathList = new ArrayList<>();
	private String animationPath = "";

	public LottieView(Context context) {
		super(context);
	}

	public LottieView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LottieView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setState(String state) {
		// Unknown states are ignored; a null state throws NullPointerException from the string
		// switch.
		switch (state) {
			case "start": {
				playAnimation();
				break;
			}
			case "resume": {
				resumeAnimation();
				break;
			}
			case "pause": {
				pauseAnimation();
				break;
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// On reattach, if playback stopped at or past the stored max, this steps back one frame
		// and resumes so the ending plays again. For example, with maxFrame 60 and frame 60, it
		// sets frame 59 and resumes.
		if (maxFrame != null && getFrame() >= maxFrame && !isAnimating()) {
			setMaxFrame(maxFrame);
			setFrame(maxFrame - 1);
			resumeAnimation();
		}
	}

	@Override
	public void addAnimatorListener(Animator.AnimatorListener listener) {
		super.addAnimatorListener(listener);
		// Only these two listener types are tracked. Other listeners are still added, but the
		// clear methods do not remove them.
		if (listener instanceof AnimatorStartListener) {
			startListeners.add((AnimatorStartListener) listener);
		} else if (listener instanceof AnimatorFinishListener) {
			finishListeners.add((AnimatorFinishListener) listener);
		}
	}

	@Override
	public void setAnimation(String fileName) {
		// Recorded callbacks are dropped only when the path changes; reloading the same file keeps
		// them for replay.
		if (!fileName.equals(animationPath)) clearKeyPathState();

		animationPath = fileName;
		super.setAnimation(fileName);
	}

	@Override
	public void setComposition(LottieComposition composition) {
		super.setComposition(composition);
		isAnimationLoaded = true;

		// Without an explicit max, the composition's max frame, truncated to int, becomes the
		// stored value. This happens only while none is stored.
		if (maxFrame == null) maxFrame = (int) getMaxFrame();

		// Replaying goes through super.addValueCallback, so the list is not appended to while it
		// is being iterated.
		restoreKeyPathState();

		//Call animation ready listeners
		for (Action0 listener : animationReadyListeners) listener.call();
		// Queued listeners run once and are then discarded.
		animationReadyListeners.clear();
	}

	@Override
	public <T> void addValueCallback(KeyPath keyPath, T property, LottieValueCallback<T> callback) {
		super.addValueCallback(keyPath, property, callback);
		keyPathList.add(new LottieKeyPathData<>(keyPath, property, callback));
	}

	@Override
	public void setMaxFrame(int maxFrame) {
		super.setMaxFrame(maxFrame);
		// Kept for onAttachedToWindow, and so setComposition does not overwrite an explicit max.
		this.maxFrame = maxFrame;
	}

	public void addOnAnimationReadyListener(Action0 listener) {
		if (isAnimationLoaded) listener.call();
		else animationReadyListeners.add(listener);
	}

	public void clearStartListeners() {
		for (AnimatorStartListener listener : startListeners) removeAnimatorListener(listener);
		startListeners.clear();
	}

	public void clearFinishListeners() {
		for (AnimatorFinishListener listener : finishListeners) removeAnimatorListener(listener);
		finishListeners.clear();
	}

	private void clearKeyPathState() {
		keyPathList.clear();
	}

	private void restoreKeyPathState() {
		for (LottieKeyPathData data : keyPathList) super.addValueCallback(data.keyPath, data.property, data.callback);
	}
}
