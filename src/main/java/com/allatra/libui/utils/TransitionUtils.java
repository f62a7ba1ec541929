package com.allatra.libui.utils;

import android.text.TextUtils;
import android.view.View;

import com.allatra.libui.R;
import com.allatra.libui.screen.ViewDataFragment;

/**
 * Screen transitions by name, as the [enter, exit] animators of a fragment transaction. "fade" and
 * "slide" (in from the right, back out to the right) animate; "instant", "silent", none or any
 * other name don't (the names the JavaScript side sends are not in the sources beyond "instant" and
 * "silent"). A screen's transition is how it enters, and it leaves the reverse way; its leave
 * transition is how the screen below leaves when it enters: with one, the screen below is hidden
 * (replaced), without one it stays underneath.
 */
public class TransitionUtils {
    private static final int ENTER = 0;
    private static final int EXIT = 1;
    private static final int POP_ENTER = 2;
    private static final int POP_EXIT = 3;

    /**
     * Showing a screen: its transition for itself, its leave transition for the screen below.
     */
    public static int[] getEntranceTransitions(String transition, String leaveTransition) {
        return new int[]{animator(transition, ENTER), animator(leaveTransition, EXIT)};
    }

    /**
     * Closing a screen: the screen below comes back against the leave transition, and the screen
     * goes out against its transition.
     */
    public static int[] getLeaveTransitions(String transition, String leaveTransition) {
        return new int[]{animator(leaveTransition, POP_ENTER), animator(transition, POP_EXIT)};
    }

    public static boolean isHidingTransition(String leaveTransition) {
        return !TextUtils.isEmpty(leaveTransition);
    }

    /**
     * Undoes what an interrupted transition left on the screen's view.
     */
    public static void resetRoot(ViewDataFragment fragment) {
        View root = fragment.getView();
        if (root == null) return;
        root.setTranslationX(0);
        root.setTranslationY(0);
        root.setAlpha(1);
    }

    private static int animator(String transition, int role) {
        if (transition == null) return 0;
        switch (transition) {
            case "fade":
                return role == ENTER || role == POP_ENTER ? R.animator.fade_in : R.animator.fade_out;
            case "slide":
                switch (role) {
                    case ENTER:
                        return R.animator.slide_in_right;
                    case EXIT:
                        return R.animator.slide_out_left;
                    case POP_ENTER:
                        return R.animator.slide_in_left;
                    default:
                        return R.animator.slide_out_right;
                }
            default:
                return 0;
        }
    }
}
