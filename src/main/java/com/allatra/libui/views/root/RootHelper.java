/*
 * Detects the on-screen keyboard from global layout passes and reacts to it. It compares the
 * window's visible frame with the root view's height. On open it slides the root up so the focused
 * child stays above the keyboard, shows a cover view that watches taps, and locks the drawer. On
 * close it hides the cover, slides the root back and unlocks the drawer. A focus listener on the
 * focused child triggers a fresh check when focus leaves it. The owning view must call
 * onAttachedToWindow and onDetachedFromWindow.
 */
package com.allatra.libui.views.root;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.allatra.libui.LibUICore;
import com.allatra.libui.R;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.coordinatorlayout.AnimatorCoordinatorLayout;
import com.allatra.libui.views.text.PercentEditText;

@SuppressWarnings({"UnusedParameters"})
public class RootHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    private final ViewGroup root;
    private View lastFocused;
    private float lastHeightDiff;
    private final View.OnFocusChangeListener rootFocusListener =
            (v, hasFocus) -> onChildFocusChanged(v, hasFocus);
    private View coverView;
    private boolean isAnimationEnabled = true;

    public RootHelper(ViewGroup root) {
        this.root = root;
        // Inflates the cover layout into the root; the context must be an Activity because the
        // window is read next.
        LayoutInflater.from(root.getContext()).inflate(R.layout.screen_cover, root, true);
        coverView = root.findViewById(R.id.cover_view);
        // Sliding is enabled only when softInputMode equals adjust-resize exactly.
        isAnimationEnabled = ((Activity) root.getContext()).getWindow().getAttributes().softInputMode
                == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public void onGlobalLayout() {
        requestAdjustView();
    }

    public void onAttachedToWindow() {
        ((ViewGroup) root.getParent()).setClipChildren(false);
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void onDetachedFromWindow() {
        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    private void onKeyboardOpen(float keyboardHeightDiff) {
        this.lastFocused = UIUtils.getDeepestFocusedChild(root);
        if (lastFocused == null) {
            return;
        }
        UIUtils.getFocusProxy(lastFocused).addListener(rootFocusListener);
        centerView(lastFocused, keyboardHeightDiff);
        coverView.bringToFront();
        coverView.setVisibility(View.VISIBLE);
        coverView.setOnTouchListener((v, event) -> onCoverTouch(v, event));
        // The drawer is reached through the screen manager observer rather than directly.
        LibUICore.getScreenManagerObserver().addListener(
                screenManager -> screenManager.getDrawer().lock());
    }

    private void onKeyboardClose() {
        coverView.setVisibility(View.GONE);
        coverView.setOnTouchListener(null);
        returnLayoutToZero();
        LibUICore.getScreenManagerObserver().addListener(
                screenManager -> screenManager.getDrawer().unlock());
        // Only a PercentEditText clears lastFocused here; other focused views stay referenced.
        if (lastFocused instanceof PercentEditText) {
            ((PercentEditText) lastFocused).callOnKeyboardClosed();
            lastFocused = null;
        }
    }

    private boolean onCoverTouch(View v, MotionEvent event) {
        // Touches on the focused view's level are left alone, and the cover never consumes the
        // event.
        if (UIUtils.isPointOnSameLevelAs(v, new PointF(event.getRawX(), event.getRawY()), lastFocused)) {
            return false;
        }

        //automatic close keyboard could not always confirm, that keyboard is closed
        // so as one of the decisions there is another check in a delay
        int hashCode = lastFocused.hashCode();
        root.postDelayed(() -> ensureHideKeyboard(hashCode), 150);
        return false;
    }

    private void ensureHideKeyboard(int hashCode) {
        // Forces the keyboard shut if focus has not moved to another view, has been cleared, or
        // rests on an AnimatorCoordinatorLayout.
        if (lastFocused == null || lastFocused.hashCode() == hashCode ||
                lastFocused instanceof AnimatorCoordinatorLayout) {
            UIUtils.hideKeyboardForced(root);
        }
    }

    private void onChildFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            UIUtils.getFocusProxy(view).removeListener(rootFocusListener);
            // Posting lets the focus change settle before the keyboard state is measured again.
            new Handler().post(() -> requestAdjustView());
        }
    }

    private void requestAdjustView() {
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
        float screenHeight = r.bottom - r.top;
        float rootHeight = root.getRootView().getHeight();
        float heightDiff = rootHeight - screenHeight;
        // Skips repeat layout passes when nothing changed and the same view still has focus.
        if (heightDiff == lastHeightDiff && lastFocused != null && lastFocused.hasFocus()) {
            return;
        }
        lastHeightDiff = heightDiff;
        // With a root height of 2000 and a visible height of 1200, the difference is 800 and the
        // ratio 0.4, so the keyboard counts as open; a visible height of 1900 gives 0.05, which
        // counts as closed.
        if (heightDiff / rootHeight > 0.15f) {
            onKeyboardOpen(heightDiff);
        } else {
            onKeyboardClose();
        }
    }

    private void returnLayoutToZero() {
        if (!isAnimationEnabled) {
            return;
        }
        root.animate().y(0)
                .setDuration(root.getResources().getInteger(R.integer.keyboard_animation_duration))
                .start();
    }

    private void centerView(View viewToCenter, float keyboardHeightDiff) {
        if (!isAnimationEnabled) {
            return;
        }
        float startY = root.getY();
        float bottom = root.getRootView().getHeight() - keyboardHeightDiff;
        float viewHeight = viewToCenter.getHeight();
        int[] viewStartPosition = new int[2];
        viewToCenter.getLocationOnScreen(viewStartPosition);
        // Subtracting the root's current y gives the view's top as if the root were unshifted.
        float viewTopY = viewStartPosition[1] - startY;
        if (viewTopY + viewHeight >= bottom) {
            // Root view height 2000 with keyboard 800 gives bottom 1200; a view at 1300 with
            // height 100 gives -200, which lifts the root so the view ends exactly at the keyboard
            // top.
            float moveBy = bottom - viewTopY - viewHeight;
            root.animate().y(moveBy)
                    .setDuration(root.getResources().getInteger(R.integer.keyboard_animation_duration))
                    .start();
        }
    }
}
