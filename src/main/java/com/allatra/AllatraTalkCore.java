package com.allatra;

import android.net.Uri;

/**
 * Holds the content provider's authority; cached files are shared as this prefix followed by the
 * file's absolute path.
 */
public class AllatraTalkCore {
    private static Uri authorityUri;

    public static void init(Uri authority) {
        authorityUri = authority;
    }

    public static String getAuthorityUri() {
        return authorityUri.toString();
    }
}
