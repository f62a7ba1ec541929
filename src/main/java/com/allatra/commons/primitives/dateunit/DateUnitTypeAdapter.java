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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUnitTypeAdapter implements JsonDeserializer<DateUnit>, JsonSerializer<DateUnit> {

    /**
     * One SimpleDateFormat shared by every serialize and deserialize call on this adapter. The
     * class is not thread-safe.
     */
    DateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.US);

    @Override
    public DateUnit deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Primitives are read as epoch milliseconds. Objects carry a date string plus its
        // SimpleDateFormat pattern. Non-numeric strings are serialized output and are parsed
        // with the shared format.
        if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isString() && !primitive.getAsString().trim().matches("-?\\d+")) {
                try {
                    return new DateUnit(format.parse(primitive.getAsString()).getTime());
                } catch (ParseException e) {
                    throw new JsonParseException(e);
                }
            }
            return new DateUnit(json.getAsLong());
        } else {
            DateUnitPojo pojo = context.deserialize(json, DateUnitPojo.class);
            return new DateUnit(pojo.date, pojo.format);
        }
    }

    @Override
    public JsonElement serialize(DateUnit src, Type typeOfSrc, JsonSerializationContext context) {
        // Produces text like "05.03.21 14:30", and minutes are the finest unit kept.
        return new JsonPrimitive(format.format(src.getDate()));
    }

    public class DateUnitPojo {
        @SerializedName("date")
        public String date;
        @SerializedName("format")
        public String format;
    }
}
