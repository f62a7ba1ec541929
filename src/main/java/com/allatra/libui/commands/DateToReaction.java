/*
 * Writes the dates from a view event as text into another IText view, found through the
 * ViewRegistry tag on the event view. A single date is shown alone. With several dates, only the
 * first and the last are shown, joined by FORMAT.
 */
package com.allatra.libui.commands;

import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.primitives.dateunit.DateUnit;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.R;
import com.allatra.libui.screen.ViewRegistry;
import com.allatra.libui.views.text.IText;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DateToReaction extends AbsCallbackCommand implements Reaction {
    private static final String FORMAT = "%s - %s";

    @SerializedName("format")
    public String format;
    @SerializedName("target")
    public String target;

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        if (Assertions.assertNonNull(params) || Assertions.assertNonNull(params.get("date"))) {
            return;
        }

        // The event view must carry an R.integer.registry tag, as DatePickerCommand sets on its
        // DatePicker, or this lookup fails.
        View destView = ((ViewRegistry) view.getTag(R.integer.registry)).get(target);
        if (Assertions.assertNonNull(destView) || Assertions.assertInstanceOf(destView, IText.class)) {
            return;
        }

        List<DateUnit> dates = (List<DateUnit>) params.get("date");
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        String result = sdf.format(dates.get(0).getDate());
        // For three dates that format as a, b and c, the text is "a - c" and the middle date is
        // dropped. The list needs at least one date because get(0) runs first.
        if (dates.size() > 1) {
            result = String.format(FORMAT, result, sdf.format(dates.get(dates.size() - 1).getDate()));
        }

        ((IText) destView).setText(result);
    }
}
