/*
 * Integer codes used in FBLoginResponsePojo.code; with SOURCE retention the annotation itself is
 * discarded at compile time.
 */
package com.allatra.libsocial.facebook;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ResponseCode {

    int ResponseCodeSuccess = 0;
    int ResponseCodeError = 1;
    int ResponseCodeTimeout = 2;
    int ResponseCodeCancel = -1;
}
