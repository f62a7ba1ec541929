package com.allatra.commons.utils.thirdparty;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a List field from a JSON array or from a single value, which becomes a one-element list.
 * The list is a mutable ArrayList; null stays null. Other types are left to Gson.
 */
public class AlwaysListTypeAdapterFactory<E> implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        if (!List.class.isAssignableFrom(typeToken.getRawType())) return null;

        Type type = typeToken.getType();
        Type elementType = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments()[0]
                : Object.class;
        TypeAdapter<E> elementAdapter = (TypeAdapter<E>) gson.getAdapter(TypeToken.get(elementType));
        TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);

        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                JsonToken token = in.peek();
                if (token == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }

                List<E> list = new ArrayList<>();
                if (token == JsonToken.BEGIN_ARRAY) {
                    in.beginArray();
                    while (in.hasNext()) {
                        list.add(elementAdapter.read(in));
                    }
                    in.endArray();
                } else {
                    list.add(elementAdapter.read(in));
                }
                return (T) list;
            }
        };
    }
}
