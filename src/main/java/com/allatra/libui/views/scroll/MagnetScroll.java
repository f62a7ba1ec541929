package com.allatra.libui.views.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.allatra.libui.views.percent.PercentHelper;
import com.allatra.libui.views.percent.PercentLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import rx.functions.Action0;

/**
 * A horizontal scroll that snaps to the nearest of its children when the scroll stops. Its
 * children take percent sizes and places of the scroll's own size (a child 80% wide at x 80% is the
 * second of a row of cards), and it reports when a scroll starts and ends, and each move.
 */
public class MagnetScroll extends HorizontalScrollView implements Scrollable, PercentLayout {
    /**
     * How long the scroll must stand still, with no finger on it, to count as stopped.
     */
    private static final long SETTLE_DELAY = 100;

    private final FrameLayout content;
    private final PercentHelper percentHelper = new PercentHelper();
    private final Helper helper = new Helper();
    private final Runnable settle = this::onSettled;
    private boolean isTouched;
    private boolean isScrolling;

    public MagnetScroll(Context context) {
        this(context, null);
    }

    public MagnetScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        content = new FrameLayout(context);
        super.addView(content, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public Helper getHelper() {
        return helper;
    }

    @Override
    public ScrollEventHelper getScrollEventHelper() {
        return helper.getEventHelper();
    }

    @Override
    public Map<String, Object> getScrollStateMap() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("scrollX", getScrollX());
        state.put("scrollY", getScrollY());
        state.put("index", helper.nearestChild(content, getScrollX()));
        return state;
    }

    @Override
    public PercentHelper getPercentParamsHelper() {
        return percentHelper;
    }

    // The children go into the content frame: a scroll holds one child.

    @Override
    public void addView(View child) {
        addView(child, -1);
    }

    @Override
    public void addView(View child, int index) {
        if (child.getLayoutParams() != null) {
            addView(child, index, child.getLayoutParams());
        } else {
            content.addView(child, index);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        addView(child, -1, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child == content) {
            super.addView(child, index, params);
        } else {
            content.addView(child, index, params);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int h = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        percentHelper.reCalculateAllChildrenWithSize(content, Math.max(w, 0), Math.max(h, 0));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            isTouched = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isTouched = false;
            postSettle();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!isScrolling) {
            isScrolling = true;
            helper.getEventHelper().notifyScrollStart();
        }
        helper.getEventHelper().notifyPositionChanged();
        postSettle();
    }

    private void postSettle() {
        removeCallbacks(settle);
        postDelayed(settle, SETTLE_DELAY);
    }

    /**
     * A stopped scroll moves on to the nearest child; once there, the scroll has ended.
     */
    private void onSettled() {
        if (isTouched) return;
        int index = helper.nearestChild(content, getScrollX());
        int target = index < 0 ? getScrollX() : Math.min(content.getChildAt(index).getLeft(),
                Math.max(content.getWidth() - getWidth() + getPaddingLeft() + getPaddingRight(), 0));
        if (target != getScrollX()) {
            smoothScrollTo(target, 0);
            return;
        }
        if (isScrolling) {
            isScrolling = false;
            helper.getEventHelper().notifyScrollEnd();
        }
    }

    /**
     * Finds where the scroll snaps, and holds its listeners.
     */
    public static class Helper {
        private final EventHelper eventHelper = new EventHelper();

        public EventHelper getEventHelper() {
            return eventHelper;
        }

        /**
         * The index of the child whose left edge is nearest to x, or -1 when there is none.
         */
        int nearestChild(ViewGroup content, int x) {
            int nearest = -1;
            for (int i = 0; i < content.getChildCount(); i++) {
                View child = content.getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                if (nearest < 0 || Math.abs(child.getLeft() - x) < Math.abs(content.getChildAt(nearest).getLeft() - x)) {
                    nearest = i;
                }
            }
            return nearest;
        }
    }

    /**
     * The scroll's listeners, with the one told of every move.
     */
    public static class EventHelper extends ScrollEventHelper {
        private Action0 positionChangedListener;

        public void setPositionChangedListener(Action0 positionChangedListener) {
            this.positionChangedListener = positionChangedListener;
        }

        void notifyPositionChanged() {
            if (positionChangedListener != null) positionChangedListener.call();
        }
    }
}
