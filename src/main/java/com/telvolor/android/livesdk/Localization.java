package com.telvolor.android.livesdk;

import java.util.HashMap;

/**
 * Values by locale name, e.g. {"en_US": "Hello", "de_DE": "Hallo"}, as the server sends them.
 */
class Localization<T> extends HashMap<String, T> {

    /**
     * @return The value for the locale, or null if there is none.
     */
    T getForLocale(String locale) {
        return get(locale);
    }
}
