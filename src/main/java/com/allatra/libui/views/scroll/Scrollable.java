package com.allatra.libui.views.scroll;

import java.util.Map;

/**
 * A view that scrolls and reports when a scroll starts and ends, with its scroll state.
 */
public interface Scrollable {
    ScrollEventHelper getScrollEventHelper();

    Map<String, Object> getScrollStateMap();
}
