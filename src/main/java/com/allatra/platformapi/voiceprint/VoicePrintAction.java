package com.allatra.platformapi.voiceprint;

/**
 * What a voice-print request asks of the server. The names are the ones JavaScript passes, and
 * the ordinal is sent as "request_type".
 */
public enum VoicePrintAction {
    register,
    validate,
    identify,
    delete
}
