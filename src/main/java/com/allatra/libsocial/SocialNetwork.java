/*
 * Service names that a request's service field must match exactly, case included.
 */
package com.allatra.libsocial;

public interface SocialNetwork {
    String facebook = "facebook";
    String weChat = "WeChat";
}
