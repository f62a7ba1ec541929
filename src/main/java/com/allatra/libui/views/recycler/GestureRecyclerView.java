package com.allatra.libui.views.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action2;

/**
 * A list that reports taps on its items: the item's view and its position {index in the list, -1}.
 */
public class GestureRecyclerView extends RecyclerView {
    private final List<Action2<View, int[]>> itemClickListeners = new ArrayList<>();

    public GestureRecyclerView(Context context) {
        super(context);
        init();
    }

    public GestureRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void addItemClickListener(Action2<View, int[]> listener) {
        itemClickListeners.add(listener);
    }

    public void clearItemClickListeners() {
        itemClickListeners.clear();
    }

    private void init() {
        GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                View item = findChildViewUnder(event.getX(), event.getY());
                if (item != null) {
                    int[] position = {getChildAdapterPosition(item), -1};
                    for (Action2<View, int[]> listener : new ArrayList<>(itemClickListeners)) {
                        listener.call(item, position);
                    }
                }
                return false;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent event) {
                detector.onTouchEvent(event);
                return false;
            }
        });
    }
}
