/*
 * Source-only string constants that WeChatApi uses to track which WeChat operation is pending:
 * none (empty), login or share.
 */
package com.allatra.libsocial.wechat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface WXCallType {
    String WXCallTypeNone = "";
    String WXCallTypeLogin = "login";
    String WXCallTypeShare = "share";
}
