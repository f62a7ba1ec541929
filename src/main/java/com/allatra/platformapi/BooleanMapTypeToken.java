/*
 * Captures the generic type Map<String, Boolean> so Gson can deserialize into it.
 */
package com.allatra.platformapi;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class BooleanMapTypeToken
        extends TypeToken<Map<String, Boolean>> {
}
