package com.allatra.libui.views.pager;

import rx.functions.Action1;

/**
 * The pager's own listener of its page changes.
 */
class PageChangedListener extends OnPageSelectedListener {

    PageChangedListener(Action1<Integer> onChanged) {
        super(onChanged);
    }
}
