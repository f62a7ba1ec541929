package com.telvolor.android.livesdk;

/**
 * The environment LiveService talks to. Each target has its own base URL string resource
 * (production_base_url, sandbox_base_url); the target travels as a Serializable extra and is
 * stored by name.
 */
public enum LiveSDKTarget {
    PRODUCTION,
    SANDBOX,
}
