/*
 * Holds the one-letter channel codes that log() switches on, kept only at source level.
 */
package com.allatra.commons.bridge.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ChannelType {
    String ChannelTypeInfo = "i";
    String ChannelTypeDebug = "d";
    String ChannelTypeWarn = "w";
}
