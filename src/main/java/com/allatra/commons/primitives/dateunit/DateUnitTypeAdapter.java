package com.allatra.commons.primitives.dateunit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUnitTypeAdapter implements JsonDeserializer<DateUnit>, JsonSerializer<DateUnit> {

    /**
     * One SimpleDateFormat shared by every serialize call on this adapter. The class is not
     * thread-safe.
     */
    DateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.US);

    @Override
    public DateUnit deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Primitives are read as epoch milliseconds. Objects carry a date string plus its
        // SimpleDateFormat pattern. Serialized output is a formatted string, which is neither of
        // these.
        if (json.isJsonPrimitive()) {
            return new DateUnit(json.getAsLong());
        } else {
            DateUnitPojo pojo = context.deserialize(json, DateUnitPojo.class);
            return new DateUnit(pojo.date, pojo.format);
        }
    }

    @Override
    public JsonElement serialize(DateUnit src, Type typeOfSrc, JsonSerializationContext context) {
        // Produces text like "05.03.21 14:30", and minutes are the finest unit kept.
        String result = format.format(src.getDate());
        return new JsonPrimitive(result);
    }

    public class DateUnitPojo {
        @SerializedName("date")
        public String date;
        @SerializedName("format")
        public String format;
    }
}
