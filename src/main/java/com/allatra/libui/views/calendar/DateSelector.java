package com.allatra.libui.views.calendar;

import com.allatra.commons.primitives.dateunit.DateUnit;

import java.util.List;

import rx.functions.Action1;

/**
 * A view where dates are picked; listeners get the picked dates.
 */
public interface DateSelector {
    void addSelectionListener(Action1<List<DateUnit>> listener);

    void clearListeners();
}
