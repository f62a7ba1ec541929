/*
 * An item animator for the deck recycler that never runs timed animations. Additions and removals
 * are queued by animateAdd and animateRemove. RecyclerView later drains the queues through
 * runPendingAnimations, which only sets alpha and dispatches start and finish back-to-back.
 * Changes are handled at once inside animateChange, and moves are declined.
 */
package com.allatra.libui.views.deck;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies pending removals and additions instantly, removals first.
 */
public class DeckItemAnimator extends SimpleItemAnimator {
    /**
     * Holders waiting for the next runPendingAnimations call. Both lists are emptied at the end of
     * each run, so a holder is dispatched only once.
     */
    private List<RecyclerView.ViewHolder> toAddList = new ArrayList<>();
    private List<RecyclerView.ViewHolder> toRemoveList = new ArrayList<>();

    @Override
    public void runPendingAnimations() {
        for (RecyclerView.ViewHolder holder : toRemoveList) {
            dispatchRemoveStarting(holder);
            holder.itemView.setAlpha(0f);
            dispatchRemoveFinished(holder);
            // The view goes back to the pool, so it leaves fully opaque.
            holder.itemView.setAlpha(1f);
        }
        for (RecyclerView.ViewHolder holder : toAddList) {
            dispatchAddStarting(holder);
            holder.itemView.setAlpha(1f);
            dispatchAddFinished(holder);
        }

        toRemoveList.clear();
        toAddList.clear();
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        toRemoveList.add(holder);
        // Returning true asks RecyclerView to call runPendingAnimations, where the queued holder
        // is hidden.
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        toAddList.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        // Returning false reports that no move animation is pending, so moved items jump to their
        // new positions.
        return false;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromLeft, int fromTop, int toLeft, int toTop) {
        // Start and finish are dispatched in the same call, so the change completes before this
        // method returns. The old view is hidden and the new one shown.
        dispatchChangeStarting(oldHolder, true);
        dispatchChangeStarting(newHolder, false);
        oldHolder.itemView.setAlpha(0f);
        newHolder.itemView.setAlpha(1f);
        dispatchChangeFinished(oldHolder, true);
        dispatchChangeFinished(newHolder, false);
        // The old view goes back to the pool, so it leaves fully opaque.
        oldHolder.itemView.setAlpha(1f);
        return true;
    }

    /**
     * Left empty because no animation outlives runPendingAnimations or animateChange, so there is
     * never anything to stop.
     */
    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
    }

    @Override
    public void endAnimations() {
    }

    /**
     * Always false, even while holders sit in the pending lists.
     */
    @Override
    public boolean isRunning() {
        return false;
    }
}
