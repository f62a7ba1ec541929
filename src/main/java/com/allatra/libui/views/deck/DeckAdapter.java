package com.allatra.libui.views.deck;

import com.allatra.libui.views.recycler.DataInjectorAdapter;
import com.allatra.libui.views.recycler.RecyclerItem;

import java.util.List;

/**
 * The cards of a deck; when they change, the cards shown move to their new places.
 */
public class DeckAdapter extends DataInjectorAdapter {
    private final DeckLayoutManager layoutManager;

    public DeckAdapter(DeckLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void setItems(List<RecyclerItem> items) {
        layoutManager.animateNextLayout();
        super.setItems(items);
    }
}
