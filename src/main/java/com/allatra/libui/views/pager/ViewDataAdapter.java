package com.allatra.libui.views.pager;

import com.allatra.libui.views.view.ViewData;

import java.util.List;

/**
 * An adapter whose pages are built from ViewData.
 */
public interface ViewDataAdapter {
    void setData(List<ViewData> data);
}
