package com.allatra.service;

import com.allatra.commons.utils.StrUtils;

/**
 * Signs service requests: the value of a request's "Auth" parameter, a hex digest of the user,
 * the time and the service provider.
 */
public class Helper {

    public static String getAuth(String userId, String timestamp, String spid) {
        return StrUtils.getHash(userId + ":" + timestamp + ":" + spid);
    }
}
