/*
 * Full-screen loading overlay that switches among three indicator children found by id: a native
 * ProgressBar, a sprite image and a Lottie view. show binds the children lazily on its first call
 * (as does a hide that comes first).
 * It then picks the indicator named by the command and applies the optional screen tag, background
 * color, tap blocking and view data. Last, it brings the overlay to the front and fades it in.
 * hide fades out over the same 250 ms and, when the fade ends, hides both the overlay and the
 * current indicator. The three children must already be in the hierarchy before the first show.
 */
package com.allatra.libui.views.loader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.allatra.libui.R;
import com.allatra.libui.animation.AnimatorFinishListener;
import com.allatra.libui.commands.ShowLoaderCommand;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.views.framelayout.PercentFrameLayout;
import com.allatra.libui.views.image.ImageContainerView;
import com.allatra.libui.views.lottie.LottieView;

public class GlobalLoader extends PercentFrameLayout {
	private static final long FADE_DURATION = 250;

	private View current;
	private ProgressBar progressView;
	private ImageContainerView spriteView;
	private LottieView lottieView;


	public GlobalLoader(Context context) {
		super(context);
	}

	public GlobalLoader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GlobalLoader(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void show(Screen screen, ShowLoaderCommand command) {
		// current is null only before the first show; init finds the children and defaults to the
		// native progress bar.
		if (current == null) init();

		if (command.loaderType != null) changeCurrent(command.loaderType);

		// The screen tag is written once per indicator view, so later shows for another screen
		// keep the first screen.
		if (current.getTag(R.integer.screen) == null)
			current.setTag(R.integer.screen, screen);
		if (command.color != null)
			setBackgroundColor(command.color.getDec());
		// When the overlay is clickable it consumes taps, so they do not reach the views
		// underneath.
		if (command.isTransparentForTap != null)
			setClickable(!command.isTransparentForTap);
		if (command.viewData != null)
			command.viewData.injectData(this, current);

		showAnimations();
	}

	private void showAnimations() {
		bringToFront();

		//Make visible the current view
		current.setAlpha(1f);
		// setListener(null) drops a hide listener that may still be attached. Without it, a show
		// during a running fade-out would end in clearAnimations hiding the loader again.
		animate().alpha(1f).setDuration(FADE_DURATION).setListener(null).start();

		//Make visible the loader
		current.setVisibility(View.VISIBLE);
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		if (current == null) init();
		animate()
				.alpha(0f).setDuration(FADE_DURATION)
				.setListener(new AnimatorFinishListener(animator -> {
					clearAnimations();
				}))
				.start();
	}

	private void clearAnimations() {
		current.setAlpha(0f);
		current.clearAnimation();
		this.clearAnimation();

		current.setVisibility(View.GONE);
		setVisibility(View.GONE);
	}

	/**
	 * An unrecognized type leaves current unchanged.
	 */
	private void changeCurrent(String componentType) {
		View previous = current;
		switch (componentType) {
			case "lottie": {
				current = lottieView;
				break;
			}
			case "sprite": {
				current = spriteView;
				break;
			}
			case "native": {
				current = progressView;
				break;
			}
		}
		if (previous != null && previous != current) previous.setVisibility(View.GONE);
	}

	private void init() {
		progressView = (ProgressBar) findViewById(R.id.indeterminate_progress);
		spriteView = (ImageContainerView) findViewById(R.id.sprite_progress);
		lottieView = (LottieView) findViewById(R.id.lottie_progress);

		changeCurrent("native");
	}
}
