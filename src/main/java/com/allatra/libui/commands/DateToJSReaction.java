/*
 * Formats the dates carried by a view event with a SimpleDateFormat pattern in Locale.US. It sends
 * them as JSON to the resultCallback JS function, together with the event name, the view's id tag
 * and the pattern.
 */
package com.allatra.libui.commands;

import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.primitives.dateunit.DateUnit;
import com.allatra.commons.utils.StorageUtils;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.R;
import com.allatra.libui.pojo.DateCallbackPojo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DateToJSReaction extends AbsCallbackCommand implements Reaction {
    @SerializedName("format")
    public String format;

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        // Stops when the params or their "date" entry trip the assertion guard. The entry must be
        // a List of DateUnit, because the cast below is unchecked.
        if (Assertions.assertNonNull(params) || Assertions.assertNonNull(params.get("date"))) {
            return;
        }

        List<DateUnit> dates = (List<DateUnit>) params.get("date");
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        List<String> formattedDates = new ArrayList<>();
        // Every date is formatted with the same pattern, in list order. An empty list gives an
        // empty dates array.
        for (DateUnit date : dates) {
            formattedDates.add(sdf.format(date.getDate()));
        }

        DateCallbackPojo pojo = new DateCallbackPojo();
        pojo.eventName = eventType;

        // The id is optional: without an R.integer.view_id tag, pojo.id stays unset.
        if (view.getTag(R.integer.view_id) != null) {
            pojo.id = view.getTag(R.integer.view_id).toString();
        }

        pojo.format = format;
        pojo.dates = formattedDates;
        LibCommonsCore.getJSEngineCore().callJSFunc(function, StorageUtils.toJson(pojo));
    }
}
