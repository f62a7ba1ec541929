/*
 * Holds one key path, property and callback triple so LottieView can register it again when a new
 * composition loads.
 */
package com.allatra.libui.views.lottie;

import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;

class LottieKeyPathData<T> {
	KeyPath keyPath;
	T property;
	LottieValueCallback<T> callback;

	LottieKeyPathData(KeyPath keyPath, T property, LottieValueCallback<T> callback) {
		this.keyPath = keyPath;
		this.property = property;
		this.callback = callback;
	}
}
