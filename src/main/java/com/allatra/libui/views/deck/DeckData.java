/*
 * Applies deserialized deck settings to a DeckRecyclerView. It runs the RecyclerData injection
 * first, then pushes the card count and animation duration into the view's DeckLayoutManager.
 * Finally it reports completion to the adapter. Both the adapter lookup and the cast require the
 * recycler's layout manager to be a DeckLayoutManager.
 */
package com.allatra.libui.views.deck;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.views.recycler.DataInjectorAdapter;
import com.allatra.libui.views.recycler.PercentRecyclerView;
import com.allatra.libui.views.recycler.RecyclerData;

public class DeckData extends RecyclerData {
    /**
     * Boxed like animationDuration, so a missing JSON value leaves the layout manager's current
     * setting in place.
     */
    @SerializedName("cardsCount")
    public Integer cardsCount;
    @SerializedName("animationDuration")
    public Long animationDuration;

    @Override
    public void injectData(ViewGroup parent, View view) {
        super.injectData(parent, view);
        // The cast and all deck settings are skipped when Assertions.assertInstanceOf returns
        // true.
        if (Assertions.assertInstanceOf(view, DeckRecyclerView.class)) {
            return;
        }

        DeckRecyclerView deckRecyclerView = (DeckRecyclerView) view;
        DataInjectorAdapter adapter = getAdapter(deckRecyclerView);
        DeckLayoutManager layoutManager = (DeckLayoutManager) deckRecyclerView.getLayoutManager();

        injectCardsCount(layoutManager);
        injectAnimationDuration(layoutManager);
        // Called last, after both layout-manager values are set, so the adapter's completion
        // handling sees the updated count and duration.
        onModifyCompleted(adapter);
    }

    @Override
    protected DataInjectorAdapter getAdapter(PercentRecyclerView recyclerView) {
        // Reuses any adapter already attached, so repeated injections keep one adapter. The
        // existing adapter must be a DataInjectorAdapter, or the cast fails.
        if (recyclerView.getAdapter() != null) {
            return (DataInjectorAdapter) recyclerView.getAdapter();
        }
        // The first injection creates a DeckAdapter bound to the current layout manager and
        // attaches it to the view.
        DeckAdapter adapter = new DeckAdapter((DeckLayoutManager) recyclerView.getLayoutManager());
        recyclerView.setAdapter(adapter);
        return adapter;
    }

    private void injectAnimationDuration(DeckLayoutManager deckLayoutManager) {
        if (animationDuration == null) {
            return;
        }
        deckLayoutManager.setAnimationDuration(animationDuration);
    }

    private void injectCardsCount(DeckLayoutManager deckLayoutManager) {
        if (cardsCount == null) {
            return;
        }
        deckLayoutManager.setCardsCount(cardsCount);
    }
}
