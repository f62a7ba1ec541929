package com.allatra.libui.views.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

import com.allatra.commons.primitives.dateunit.DateUnit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import rx.functions.Action1;

/**
 * A date picker in the screen; each date picked goes to its listeners.
 */
public class DatePickerView extends DatePicker implements DateSelector {
    private final List<Action1<List<DateUnit>>> listeners = new ArrayList<>();

    public DatePickerView(Context context) {
        this(context, null);
    }

    public DatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar today = Calendar.getInstance();
        init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
                (view, year, month, dayOfMonth) -> {
                    List<DateUnit> dates = Collections.singletonList(new DateUnit(year, month, dayOfMonth));
                    for (Action1<List<DateUnit>> listener : new ArrayList<>(listeners)) {
                        listener.call(dates);
                    }
                });
    }

    @Override
    public void addSelectionListener(Action1<List<DateUnit>> listener) {
        listeners.add(listener);
    }

    @Override
    public void clearListeners() {
        listeners.clear();
    }
}
