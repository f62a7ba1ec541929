package com.allatra.libui.views.deck;

import android.content.Context;
import android.util.AttributeSet;

import com.allatra.libui.views.recycler.PercentRecyclerView;

/**
 * A list shown as a deck of cards: the first item on top, the next ones stacked below it.
 */
public class DeckRecyclerView extends PercentRecyclerView {

    public DeckRecyclerView(Context context) {
        super(context);
    }

    public DeckRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        setLayoutManager(new DeckLayoutManager());
        setItemAnimator(new DeckItemAnimator());
    }
}
