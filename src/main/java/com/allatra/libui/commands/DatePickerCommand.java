/*
 * Shows a date picker dialog preset to date. When the user picks a date, it passes that date to
 * each configured reaction as an "onDatePicked" event. The dialog being shown counts as success,
 * and the picked date travels only through the reactions.
 */
package com.allatra.libui.commands;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.primitives.dateunit.DateUnit;
import com.allatra.libui.R;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.utils.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rx.functions.Action0;

import timber.log.Timber;

public class DatePickerCommand extends AbsCallbackCommand implements DirectCommand, Reaction {
    @SerializedName("reactions")
    public List<Reaction> reactions = new ArrayList<>();

    @SerializedName("date")
    public DateUnit date;

    @Override
    public void perform(Screen screen, Action0 onSuccess) {
        View root = screen.getRegistry().get("root");

        // A missing date falls back to a new DateUnit, which also stays in the field for later
        // runs.
        if (date == null) {
            date = new DateUnit();
        }

        DatePickerDialog dpd = new DatePickerDialog(root.getContext(), (view, year, month, dayOfMonth)
                -> this.onDateSet(view, year, month, dayOfMonth), date.getYear(),
                date.getMonth(), date.getDay());
        // Tags the DatePicker with the screen's ViewRegistry. Reactions such as DateToReaction,
        // DebugReaction and DelegateReaction read this tag from the event view to find their
        // target views.
        dpd.getDatePicker().setTag(R.integer.registry, screen.getRegistry());
        // onSuccess fires when the dialog is shown, before any date is picked.
        dpd.setOnShowListener(it -> onSuccess.call());
        dpd.show();
    }

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        perform(UIUtils.getScreenRecursively(view), () -> {
            LibCommonsCore.getJSEngineCore().callJSFunc(function);
        });
    }

    /**
     * Builds a DateUnit from the picked day, month and year and sends it as a one-element list
     * under "date". That is the list shape DateToJSReaction and DateToReaction read.
     */
    private void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Timber.d("onDateSet %s.%s.%s", dayOfMonth, monthOfYear, year);

        DateUnit unit = new DateUnit();
        unit.getCalendar().set(Calendar.DAY_OF_MONTH, dayOfMonth);
        unit.getCalendar().set(Calendar.MONTH, monthOfYear);
        unit.getCalendar().set(Calendar.YEAR, year);

        Map<String, Object> params = Collections.singletonMap("date",
                Collections.singletonList(unit));
        for (Reaction reaction : reactions) {
            reaction.onViewEvent(view, "onDatePicked", params);
        }
    }
}
