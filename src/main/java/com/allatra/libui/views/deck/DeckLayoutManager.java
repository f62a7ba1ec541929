package com.allatra.libui.views.deck;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays out the first cardsCount items as a deck: each card centred at the top, the first drawn last
 * (on top), each next one a little smaller and lower. After a change of the items the cards that
 * were shown move to their new places over animationDuration ms.
 */
public class DeckLayoutManager extends RecyclerView.LayoutManager {
    /**
     * How much smaller each card is than the one above it, and how far lower (of its height).
     */
    private static final float STEP = 0.05f;

    private int cardsCount = 3;
    private long animationDuration = 300;
    private boolean animateNextLayout;

    public void setCardsCount(int cardsCount) {
        this.cardsCount = cardsCount;
        requestLayout();
    }

    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    void animateNextLayout() {
        animateNextLayout = true;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = Math.min(cardsCount, state.getItemCount());
        for (int position = count - 1; position >= 0; position--) {
            View card = recycler.getViewForPosition(position);
            addView(card);
            measureChildWithMargins(card, 0, 0);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) card.getLayoutParams();
            int width = getDecoratedMeasuredWidth(card);
            int height = getDecoratedMeasuredHeight(card);
            int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2;
            int top = getPaddingTop() + params.topMargin;
            layoutDecorated(card, left, top, left + width, top + height);
            place(card, 1f - STEP * position, STEP * position * height);
        }
        animateNextLayout = false;
    }

    private void place(View card, float scale, float translationY) {
        card.animate().cancel();
        if (animateNextLayout && animationDuration > 0) {
            card.animate().scaleX(scale).scaleY(scale).translationY(translationY).setDuration(animationDuration).start();
        } else {
            card.setScaleX(scale);
            card.setScaleY(scale);
            card.setTranslationY(translationY);
        }
    }
}
